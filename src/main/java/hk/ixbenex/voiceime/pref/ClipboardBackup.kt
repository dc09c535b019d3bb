/*
 * Exports the clipboard history as an unencrypted zip of manifest.json, records.json and
 * images/<sha256>.<ext>, and merges such a zip back. A restore checks every entry name, the
 * manifest, every record and every image (its content hash must equal its name) before it changes
 * any row; the rows then merge in one transaction, where a row with the same content, kind and day
 * counts as merged instead of added.
 */
package hk.ixbenex.voiceime.pref

import android.content.ContentValues
import android.content.Context
import hk.ixbenex.voiceime.ime.ClipboardBackupEntry
import hk.ixbenex.voiceime.ime.clipboardBackupEntry
import org.json.JSONArray
import org.json.JSONObject
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

class ClipboardBackup(context: Context, private val store: ClipboardStore) {
    fun exportTo(out: OutputStream) = synchronized(clipboardStorageLock) {
        val records = JSONArray()
        val assets = linkedSetOf<String>()
        store.database.rawQuery("SELECT kind,body,ocr_body,day,first_at,last_at,copies,favorite,asset,mime FROM clips ORDER BY id", null).use { rows ->
            while (rows.moveToNext()) {
                val asset = if (rows.isNull(8)) null else rows.getString(8)
                // A row whose image file is gone could not be restored, so it is left out.
                if (asset != null && !store.images.file(asset).isFile) continue
                asset?.let { assets += it }
                records.put(JSONObject().apply {
                    put("kind", rows.getString(0)); put("body", rows.getString(1))
                    for ((index, key) in listOf(2 to "ocr_body", 3 to "day", 4 to "first_at", 5 to "last_at", 8 to "asset", 9 to "mime")) {
                        if (!rows.isNull(index)) put(key, if (index == 4 || index == 5) rows.getLong(index) else rows.getString(index))
                    }
                    put("copies", rows.getLong(6)); put("favorite", rows.getInt(7) != 0)
                })
            }
        }
        val zip = ZipOutputStream(out)
        zip.putNextEntry(ZipEntry("manifest.json"))
        zip.write(JSONObject().put("format", FORMAT).put("version", 1).put("records", records.length()).put("images", assets.size).toString().toByteArray())
        zip.closeEntry()
        zip.putNextEntry(ZipEntry("records.json"))
        zip.write(records.toString().toByteArray())
        zip.closeEntry()
        for (asset in assets) {
            zip.putNextEntry(ZipEntry("images/$asset"))
            store.images.file(asset).inputStream().use { it.copyTo(zip) }
            zip.closeEntry()
        }
        zip.finish()
    }

    fun restoreFrom(input: InputStream): ClipboardRestoreResult = synchronized(clipboardStorageLock) {
        try {
            restore(input)
        } catch (e: Exception) {
            // Images saved before a check failed are referenced by no row.
            val referenced = store.assets()
            store.images.prune { it in referenced }
            throw e
        }
    }

    private fun restore(input: InputStream): ClipboardRestoreResult {
        var manifest: JSONObject? = null
        var records: JSONArray? = null
        val images = mutableSetOf<String>()
        val zip = ZipInputStream(input)
        while (true) {
            val entry = zip.nextEntry ?: break
            when (clipboardBackupEntry(entry.name)) {
                ClipboardBackupEntry.Manifest -> manifest = JSONObject(zip.readBytes().decodeToString())
                ClipboardBackupEntry.Records -> records = JSONArray(zip.readBytes().decodeToString())
                ClipboardBackupEntry.Image -> {
                    val name = entry.name.removePrefix("images/")
                    // save hashes the bytes, so a name that is not the content's hash is refused.
                    require(store.images.save(zip).name == name) { "備份圖片不符" }
                    images += name
                }
            }
        }
        require(manifest?.optString("format") == FORMAT) { "備份格式不符" }
        val rows = checkNotNull(records) { "備份缺少記錄" }
        val parsed = (0 until rows.length()).map { index ->
            val row = rows.getJSONObject(index)
            val kind = row.getString("kind")
            val asset = row.optString("asset").ifEmpty { null }
            require(kind == "text" || kind == "image") { "備份記錄不符" }
            require((kind == "image") == (asset != null) && (asset == null || asset in images)) { "備份缺少圖片" }
            row
        }
        val db = store.database
        var added = 0L
        var merged = 0L
        db.beginTransaction()
        try {
            for (row in parsed) {
                val kind = row.getString("kind")
                val body = row.getString("body")
                val asset = row.optString("asset").ifEmpty { null }
                val day = row.optString("day").ifEmpty { null }
                val fingerprint = clipboardFingerprint(asset ?: body)
                val favorite = if (row.optBoolean("favorite")) 1 else 0
                val ocr = if (row.has("ocr_body")) row.getString("ocr_body") else null
                val args = listOfNotNull(fingerprint, kind, day).toTypedArray()
                val id = db.rawQuery("SELECT id FROM clips WHERE fingerprint=? AND kind=? AND " + (if (day == null) "day IS NULL" else "day=?") + " LIMIT 1", args).use { if (it.moveToFirst()) it.getLong(0) else null }
                if (id != null) {
                    // The existing row stays; a favourite or recognised text in the backup is kept.
                    db.execSQL("UPDATE clips SET favorite=max(favorite,?),ocr_body=coalesce(ocr_body,?) WHERE id=?", arrayOf(favorite, ocr, id))
                    merged++
                } else {
                    db.insertOrThrow("clips", null, ContentValues().apply {
                        put("fingerprint", fingerprint); put("body", body); put("kind", kind); put("day", day)
                        if (row.has("first_at")) put("first_at", row.getLong("first_at"))
                        if (row.has("last_at")) put("last_at", row.getLong("last_at"))
                        put("copies", row.optLong("copies", 1)); put("favorite", favorite); put("ocr_body", ocr)
                        put("asset", asset); put("mime", row.optString("mime").ifEmpty { null })
                    })
                    added++
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return ClipboardRestoreResult(added, merged)
    }

    private companion object {
        const val FORMAT = "voice-ime-clipboard"
    }
}
