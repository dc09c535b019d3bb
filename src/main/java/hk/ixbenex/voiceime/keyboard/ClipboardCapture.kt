/*
 * Captures the system clipboard into the history: snapshot reads the primary clip on the
 * listener's (main) thread, and save writes it to the store on the io thread after
 * decideClipCapture allows it. Images are copied into the store's image files first.
 */
package hk.ixbenex.voiceime.keyboard

import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import hk.ixbenex.voiceime.ime.ClipCapture
import hk.ixbenex.voiceime.ime.decideClipCapture
import hk.ixbenex.voiceime.pref.ClipboardStore
import hk.ixbenex.voiceime.pref.clipboardStorageLock

internal class ClipboardCapture(private val context: Context) {
    /** One clip: its text, or for an image its URI and MIME type. */
    class Snapshot(val text: String?, val uri: Uri?, val mime: String?, val sensitive: Boolean, val event: Long, val at: Long)

    fun snapshot(): Snapshot? {
        val manager = context.getSystemService(ClipboardManager::class.java) ?: return null
        val clip = manager.primaryClip ?: return null
        if (clip.itemCount == 0) return null
        val description = clip.description
        val item = clip.getItemAt(0)
        val mime = (0 until description.mimeTypeCount).map { description.getMimeType(it) }.firstOrNull { it.startsWith("image/") }
        val uri = item.uri?.takeIf { mime != null }
        val sensitive = description.extras?.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE, false) == true
        val text = if (uri == null) item.coerceToText(context)?.toString() else null
        return Snapshot(text, uri, mime, sensitive, description.timestamp, System.currentTimeMillis())
    }

    /** Throws when the clip cannot be stored; allowed is asked again just before writing. */
    fun save(snapshot: Snapshot, store: ClipboardStore, allowed: () -> Boolean) {
        if (decideClipCapture(true, snapshot.sensitive, snapshot.text ?: snapshot.uri?.toString()) != ClipCapture.Capture) return
        val uri = snapshot.uri
        if (uri == null) {
            if (allowed()) store.record("text", snapshot.text!!, snapshot.event, snapshot.at)
            return
        }
        // The lock keeps a prune in another store from removing the file before its row exists.
        synchronized(clipboardStorageLock) {
            val image = (context.contentResolver.openInputStream(uri) ?: error("Cannot open clip")).use { store.images.save(it) }
            if (allowed()) store.record("image", "", snapshot.event, snapshot.at, image)
        }
    }
}
