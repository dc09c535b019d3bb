/*
 * Offers the newest fresh screenshot in the keyboard. startInput looks it up in MediaStore on a
 * worker and loads its thumbnail there; back on main it collapses the entry panels, then shows the
 * preview, provided the field is still the same and canPasteScreenshot allows it. paste commits
 * the image with commitContent and remembers it, so the same screenshot is not offered again.
 * finishInput drops the preview and any lookup still running.
 */
package hk.ixbenex.voiceime.screenshot

import android.content.ClipDescription
import android.content.ContentUris
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.MediaStore
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputContentInfo
import hk.ixbenex.voiceime.ime.FieldKind
import hk.ixbenex.voiceime.ime.PhotoAccess
import hk.ixbenex.voiceime.ime.SCREENSHOT_FRESH_MS
import hk.ixbenex.voiceime.ime.ScreenshotCandidate
import hk.ixbenex.voiceime.ime.canPasteScreenshot
import hk.ixbenex.voiceime.ime.newestScreenshot
import java.util.concurrent.Executors

class ImeScreenshots(
    private val context: Context,
    private val mainHandler: Handler,
    private val conn: () -> InputConnection?,
    private val info: () -> EditorInfo?,
    private val collapseEntryPanels: () -> Unit,
    private val setPreview: (ScreenshotPreview?) -> Unit,
) {
    private val worker = Executors.newSingleThreadExecutor()
    private var kind = FieldKind.Text
    private var current: ScreenshotCandidate? = null
    /** Bumped by every start and finish, so a lookup finishing late for an old field is dropped. */
    private var generation = 0L
    @Volatile private var lastPastedUri = ""

    fun startInput(kind: FieldKind) {
        this.kind = kind
        val ticket = ++generation
        if (kind != FieldKind.Text || ScreenshotAccess.current(context) != PhotoAccess.Full) return
        worker.execute {
            val found = runCatching {
                val item = newestScreenshot(query(), System.currentTimeMillis(), lastPastedUri) ?: return@runCatching null
                thumbnail(Uri.parse(item.uri))?.let { ScreenshotPreview(item, it) }
            }.getOrNull() ?: return@execute
            mainHandler.post {
                if (ticket != generation || !allowed(found.candidate)) return@post
                collapseEntryPanels()
                current = found.candidate
                setPreview(found)
            }
        }
    }

    fun finishInput() {
        generation++
        current = null
        setPreview(null)
    }

    fun paste() {
        val item = current ?: return
        val committed = allowed(item) && runCatching {
            conn()?.commitContent(
                InputContentInfo(Uri.parse(item.uri), ClipDescription(item.name, arrayOf(item.mime)), null),
                InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION,
                null,
            ) == true
        }.getOrDefault(false)
        if (committed) lastPastedUri = item.uri
        current = null
        setPreview(null)
    }

    fun close() {
        generation++
        worker.shutdownNow()
    }

    private fun allowed(item: ScreenshotCandidate) = canPasteScreenshot(
        item, System.currentTimeMillis(), ScreenshotAccess.current(context), kind,
        info()?.contentMimeTypes?.toList().orEmpty(), lastPastedUri,
    )

    private fun query(): List<ScreenshotCandidate> {
        val folder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Images.Media.RELATIVE_PATH else MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        val columns = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DISPLAY_NAME, folder, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.SIZE)
        val since = (System.currentTimeMillis() - SCREENSHOT_FRESH_MS) / 1000
        val source = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        return context.contentResolver.query(source, columns, "${MediaStore.Images.Media.DATE_ADDED}>=?", arrayOf(since.toString()), "${MediaStore.Images.Media.DATE_ADDED} DESC")?.use { rows ->
            buildList {
                while (rows.moveToNext()) {
                    val id = rows.getLong(0)
                    add(ScreenshotCandidate(
                        id, ContentUris.withAppendedId(source, id).toString(), rows.getString(1).orEmpty(), rows.getString(2).orEmpty(),
                        rows.getString(3).orEmpty(), rows.getLong(4) * 1000, rows.getLong(5),
                    ))
                }
            }
        }.orEmpty()
    }

    /** Decodes the image sampled down until both sides are at most 640 px. */
    private fun thumbnail(uri: Uri) = runCatching {
        val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, probe) }
        var sample = 1
        while (probe.outWidth / sample > 640 || probe.outHeight / sample > 640) sample *= 2
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
    }.getOrNull()
}
