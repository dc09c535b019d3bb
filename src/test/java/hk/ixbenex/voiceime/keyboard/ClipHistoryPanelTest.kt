package hk.ixbenex.voiceime.keyboard

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnectionWrapper
import android.view.inputmethod.InputContentInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import hk.ixbenex.voiceime.ime.FieldKind
import hk.ixbenex.voiceime.ime.UiState
import hk.ixbenex.voiceime.ime.fieldKind
import hk.ixbenex.voiceime.pref.ClipboardStore
import hk.ixbenex.voiceime.pref.ImePrefs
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
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    companion object { lateinit var file: File }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ClipHistoryPanelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val clipboard = app.getSystemService(ClipboardManager::class.java)
    private val store = ClipboardStore(app)
    private val committed = mutableListOf<Uri>()
    private lateinit var panel: ClipHistoryPanel

    @After fun close() = panel.close()

    private fun settle() = repeat(10) { Thread.sleep(30); shadowOf(Looper.getMainLooper()).idle() }

    /** An editor field with the panel wired to it as VoiceImeService wires it. */
    private fun field(inputType: Int): EditText {
        val editor = EditText(activity).apply { this.inputType = inputType }
        activity.setContentView(editor)
        val info = EditorInfo()
        val connection = object : InputConnectionWrapper(editor.onCreateInputConnection(info), false) {
            override fun commitContent(content: InputContentInfo, flags: Int, opts: Bundle?): Boolean { committed += content.contentUri; return true }
        }
        info.contentMimeTypes = arrayOf("image/*")
        panel = ClipHistoryPanel(app, store, ImePrefs(app), { UiState.Ready }, { connection }, {}, { info },
            { fieldKind(info.inputType, null) != FieldKind.Password })
        panel.panel = LinearLayout(activity).apply { visibility = View.GONE }
        panel.list = ListView(activity)
        clipboard.addPrimaryClipChangedListener(panel.listener)
        return editor
    }

    private fun copyFromAnotherApp() {
        clipboard.setPrimaryClip(ClipData.newPlainText("note", "從別處複製"))
        settle()
        OtherAppImages.file = File(app.cacheDir, "photo.png").apply { writeBytes(png(0x22aa44)) }
        Robolectric.setupContentProvider(OtherAppImages::class.java, "other.app.images")
        clipboard.setPrimaryClip(ClipData.newUri(app.contentResolver, "photo", Uri.parse("content://other.app.images/photo.png")))
        // The image is copied into the store on the panel's io thread.
        val deadline = System.currentTimeMillis() + 10_000
        do settle() while (store.count() < 2 && System.currentTimeMillis() < deadline)
    }

    private fun openAndTap(index: Int) {
        panel.onPasteLongClick()
        settle()
        val list = panel.list!!
        repeat(list.adapter.count) { list.adapter.getView(it, null, list) }
        settle()
        list.adapter.getView(index, null, list).performClick()
        settle()
    }

    @Test fun anotherAppsTextAndImageShowInTheHistoryAndPasteIntoTheEditor() {
        val editor = field(InputType.TYPE_CLASS_TEXT)
        copyFromAnotherApp()
        assertEquals(2L, store.count())
        openAndTap(1)
        assertEquals("從別處複製", editor.text.toString())
        openAndTap(0)
        val image = store.page(0).first { it.kind == "image" }
        assertEquals(listOf(store.images.uri(image.asset!!)), committed)
        assertArrayEquals(png(0x22aa44), store.images.file(image.asset!!).readBytes())
    }

    @Test fun aPasswordFieldRecordsNothing() {
        field(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        copyFromAnotherApp()
        assertEquals(0L, store.count())
    }
}
