/*
 * Runs VoiceImeService in a Robolectric harness and copies text and then an image from a fake
 * other app to the system clipboard, then waits for ClipboardStore to hold both clips.
 * Long-pressing the paste chip opens the history list. Tapping a row pastes it into the harness
 * editor, text as plain text and an image as a URI the store owns. In a password field the store
 * stays empty.
 */
package hk.ixbenex.voiceime.keyboard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.text.InputType
import android.view.View
import android.widget.ListView
import hk.ixbenex.voiceime.ImeHarness
import hk.ixbenex.voiceime.R
import hk.ixbenex.voiceime.VoiceImeService
import hk.ixbenex.voiceime.pref.ClipboardStore
import hk.ixbenex.voiceime.pref.png
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Another app's files, put on the clipboard as a content URI. */
class OtherAppImages : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = "image/png"
    /**
     * Serves, read-only and for any URI, whatever file the test placed in the companion field.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    /**
     * Must be assigned before the clipboard reads the content, as copyFromAnotherApp does.
     */
    companion object { lateinit var file: File }
}

/** Clipboard history through VoiceImeService's input view: its clipboard listener and paste chip. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ClipHistoryPanelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val clipboard = app.getSystemService(ClipboardManager::class.java)
    /**
     * A second ClipboardStore over the same app storage, used to read what the service saved.
     */
    private val store = ClipboardStore(app)
    private val received = mutableListOf<Uri>()

    /**
     * Closes this test's handle to the store after each test.
     */
    @After fun close() = store.close()

    private fun copyFromAnotherApp(ime: ImeHarness<VoiceImeService>) {
        clipboard.setPrimaryClip(ClipData.newPlainText("note", "從別處複製"))
        OtherAppImages.file = File(app.cacheDir, "photo.png").apply { writeBytes(png(0x22aa44)) }
        // Registers the provider under the authority the content URI below names, so the resolver
        // can open that URI.
        Robolectric.setupContentProvider(OtherAppImages::class.java, "other.app.images")
        clipboard.setPrimaryClip(ClipData.newUri(app.contentResolver, "photo", Uri.parse("content://other.app.images/photo.png")))
        // The clips are saved on the panel's io thread.
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to 10 seconds until two clips are stored; in a field that records nothing,
        // this runs the full 10 seconds.
        do settle(ime) while (store.count() < 2 && System.currentTimeMillis() < deadline)
    }

    /**
     * Ten rounds of a 30 ms sleep followed by draining the harness. The sleep gives the io thread
     * time, and the drain runs whatever it posted back.
     */
    private fun settle(ime: ImeHarness<*>) = repeat(10) { Thread.sleep(30); ime.idle() }

    /** Long-presses the paste chip and taps a row of the history it opens. */
    private fun pasteFromHistory(ime: ImeHarness<VoiceImeService>, index: Int) {
        val chips = ArrayList<View>()
        // The chip is found by its content description, and single() fails unless exactly one
        // matches.
        ime.inputView.findViewsWithText(chips, app.getString(R.string.key_paste_history_cd), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        chips.single().performLongClick()
        settle(ime)
        val list = ime.inputView.findViewById<ListView>(R.id.clip_history_list)
        // Builds every row view once and settles before the tapped row is built again.
        repeat(list.adapter.count) { list.adapter.getView(it, null, list) }
        settle(ime)
        list.adapter.getView(index, null, list).performClick()
        settle(ime)
    }

    @Test fun anotherAppsTextAndImageShowInTheHistoryAndPasteIntoTheEditor() {
        val ime = ImeHarness(VoiceImeService::class.java)
        // Accepts image content and records the first item's URI; returning null marks the whole
        // payload as consumed.
        ime.editor.setOnReceiveContentListener(arrayOf("image/*")) { _, payload -> received += payload.clip.getItemAt(0).uri; null }
        ime.start()
        copyFromAnotherApp(ime)
        assertEquals(2L, store.count())
        // Index 1 holds the text, so the image, copied after it, is listed first.
        pasteFromHistory(ime, 1)
        assertEquals("從別處複製", ime.text())
        pasteFromHistory(ime, 0)
        val image = store.page(0).first { it.kind == "image" }
        // The editor gets the store's own URI for the saved asset, not the other app's content
        // URI.
        assertEquals(listOf(store.images.uri(image.asset!!)), received)
        // The stored file holds the same PNG bytes the other app served.
        assertArrayEquals(png(0x22aa44), store.images.file(image.asset!!).readBytes())
    }

    @Test fun aPasswordFieldRecordsNothing() {
        val ime = ImeHarness(VoiceImeService::class.java, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        copyFromAnotherApp(ime)
        // Nothing was saved, even after the full wait.
        assertEquals(0L, store.count())
    }
}
