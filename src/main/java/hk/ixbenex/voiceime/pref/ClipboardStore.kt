package hk.ixbenex.voiceime.pref

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import hk.ixbenex.voiceime.ime.clipboardDay
import hk.ixbenex.voiceime.ime.clipboardSearchPattern
import hk.ixbenex.voiceime.ime.isNewClipboardEvent
import java.io.Closeable
import java.io.File
import java.security.MessageDigest

/** 对剪贴板文本算 SHA-256 十六进制指纹。 */
fun clipboardFingerprint(text: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(text.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

/** 剪贴板存储读写共用的锁。 */
val clipboardStorageLock = Any()

/**
 * Clipboard history over ClipboardDatabase's clips and metadata tables, with the image files in
 * ClipboardImages. The database opens on first use, so the store can be built on the main thread.
 * Changes that touch both rows and files hold clipboardStorageLock, which every store in the
 * process shares.
 */
class ClipboardStore(
    context: Context,
    private val name: String = "clipboard-history.db",
    legacyPrefsName: String = "voice_ime_clipboard",
) : Closeable {
    private val context = context.applicationContext
    private val helper = ClipboardDatabase(this.context, name, legacyPrefsName)
    val images = ClipboardImages(this.context, name)
    val database: SQLiteDatabase get() = helper.writableDatabase

    fun count(filter: ClipFilter = ClipFilter()): Long {
        val (where, args) = where(filter)
        return DatabaseUtils.longForQuery(database, "SELECT count(*) FROM clips WHERE $where", args)
    }

    /** The keyboard's history: favourites first, then newest. */
    fun page(offset: Int, limit: Int = 40): List<ClipPreview> = page(ClipFilter(pinnedFirst = true), offset, limit)

    fun page(filter: ClipFilter, offset: Int, limit: Int): List<ClipPreview> {
        val (where, args) = where(filter)
        val order = (if (filter.pinnedFirst) "favorite DESC," else "") + "day DESC,last_at DESC,id DESC"
        return database.rawQuery("SELECT $COLUMNS FROM clips WHERE $where ORDER BY $order LIMIT ? OFFSET ?", args + limit.toString() + offset.toString()).use { rows ->
            buildList { while (rows.moveToNext()) add(preview(rows)) }
        }
    }

    fun item(id: Long): ClipPreview? =
        database.rawQuery("SELECT $COLUMNS FROM clips WHERE id=?", arrayOf(id.toString())).use { if (it.moveToFirst()) preview(it) else null }

    /** The whole body; ClipPreview.text holds only its start. */
    fun text(id: Long): String? = string("SELECT body FROM clips WHERE id=?", id.toString())

    /** Null while recognition never ran, "" when it ran and found nothing. */
    fun ocrText(id: Long): String? = string("SELECT ocr_body FROM clips WHERE id=?", id.toString())

    fun setFavorite(id: Long, favorite: Boolean) {
        database.execSQL("UPDATE clips SET favorite=? WHERE id=?", arrayOf(if (favorite) 1 else 0, id))
    }

    fun delete(ids: List<Long>) = synchronized(clipboardStorageLock) {
        val db = database
        db.beginTransaction()
        try {
            ids.forEach { db.execSQL("DELETE FROM clips WHERE id=?", arrayOf(it)) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        pruneImages()
    }

    fun delete(filter: ClipFilter) = synchronized(clipboardStorageLock) {
        val (where, args) = where(filter)
        database.execSQL("DELETE FROM clips WHERE $where", args)
        pruneImages()
    }

    fun clear() = synchronized(clipboardStorageLock) {
        database.execSQL("DELETE FROM clips")
        database.execSQL("DELETE FROM metadata WHERE name LIKE 'ocr-error:%'")
        helper.clearLegacy()
        images.prune { false }
        images.removeEmptyDirectory()
    }

    /** Removes image files no row refers to, and partial captures left by an interrupted save. */
    fun recoverImages() = synchronized(clipboardStorageLock) { pruneImages() }

    fun stats(): ClipboardStats {
        fun count(where: String) = DatabaseUtils.longForQuery(database, "SELECT count(*) FROM clips WHERE $where", null)
        val imageBytes = assets().sumOf { runCatching { images.file(it).length() }.getOrDefault(0L) }
        val db = context.getDatabasePath(name)
        val databaseBytes = listOf("", "-wal", "-journal").sumOf { File(db.path + it).length() }
        return ClipboardStats(count("1"), count("kind='text'"), count("kind='image'"), count("favorite=1"), imageBytes, databaseBytes)
    }

    /** An image still waiting for recognition, skipping those marked failed. */
    fun nextOcrImage(): String? =
        string("SELECT asset FROM clips WHERE kind='image' AND asset IS NOT NULL AND ocr_body IS NULL AND NOT EXISTS (SELECT 1 FROM metadata WHERE name='ocr-error:'||clips.asset) ORDER BY last_at DESC LIMIT 1")

    fun setOcrText(asset: String, text: String) {
        database.execSQL("UPDATE clips SET ocr_body=? WHERE asset=?", arrayOf(text, asset))
        database.execSQL("DELETE FROM metadata WHERE name=?", arrayOf(OCR_ERROR + asset))
    }

    fun markOcrFailed(asset: String) {
        database.execSQL("INSERT OR REPLACE INTO metadata(name,value) VALUES(?,?)", arrayOf(OCR_ERROR + asset, System.currentTimeMillis().toString()))
    }

    /**
     * Records a captured clip: one row per content, kind and day. A row already there counts one
     * more copy only when the clipboard event is new.
     */
    internal fun record(kind: String, body: String, event: Long, at: Long, image: ClipboardImage? = null): Unit = synchronized(clipboardStorageLock) {
        val fingerprint = clipboardFingerprint(image?.name ?: body)
        val day = clipboardDay(at)
        val db = database
        val existing = db.rawQuery("SELECT id,source_event FROM clips WHERE fingerprint=? AND day=? AND kind=? LIMIT 1", arrayOf(fingerprint, day, kind)).use { row ->
            if (row.moveToFirst()) row.getLong(0) to row.getLong(1) else null
        }
        if (existing != null) {
            if (isNewClipboardEvent(existing.second, event)) db.execSQL("UPDATE clips SET copies=copies+1,last_at=?,source_event=? WHERE id=?", arrayOf(at, event, existing.first))
        } else db.insertOrThrow("clips", null, ContentValues().apply {
            put("fingerprint", fingerprint); put("body", body); put("kind", kind); put("day", day)
            put("first_at", at); put("last_at", at); put("copies", 1); put("source_event", event)
            put("asset", image?.name); put("mime", image?.mime)
        })
    }

    internal fun assets(): Set<String> =
        database.rawQuery("SELECT DISTINCT asset FROM clips WHERE asset IS NOT NULL", null).use { rows ->
            buildSet { while (rows.moveToNext()) add(rows.getString(0)) }
        }

    private fun pruneImages() {
        val referenced = assets()
        images.prune { it in referenced }
    }

    private fun string(sql: String, vararg args: String): String? =
        database.rawQuery(sql, args).use { if (it.moveToFirst() && !it.isNull(0)) it.getString(0) else null }

    private fun where(filter: ClipFilter): Pair<String, Array<String>> {
        val clauses = mutableListOf("1")
        val args = mutableListOf<String>()
        if (filter.search.isNotEmpty()) {
            clauses += "(body LIKE ? ESCAPE '\\' OR ocr_body LIKE ? ESCAPE '\\')"
            val pattern = clipboardSearchPattern(filter.search)
            args += pattern; args += pattern
        }
        filter.kind?.let { clauses += "kind=?"; args += it }
        if (filter.unknownDay) clauses += "day IS NULL" else filter.day?.let { clauses += "day=?"; args += it }
        if (filter.favoritesOnly) clauses += "favorite=1"
        return clauses.joinToString(" AND ") to args.toTypedArray()
    }

    private fun preview(row: Cursor) = ClipPreview(
        id = row.getLong(0), text = row.getString(1), kind = row.getString(2),
        day = if (row.isNull(3)) null else row.getString(3),
        firstAt = if (row.isNull(4)) null else row.getLong(4),
        lastAt = if (row.isNull(5)) null else row.getLong(5),
        copies = row.getLong(6),
        asset = if (row.isNull(7)) null else row.getString(7),
        mime = if (row.isNull(8)) null else row.getString(8),
        favorite = row.getInt(9) != 0,
    )

    override fun close() = helper.close()

    private companion object {
        const val COLUMNS = "id,substr(body,1,500),kind,day,first_at,last_at,copies,asset,mime,favorite"
        const val OCR_ERROR = "ocr-error:"
    }
}
