package hk.ixbenex.voiceime.screenshot

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnectionWrapper
import android.view.inputmethod.InputContentInfo
import android.os.Bundle
import hk.ixbenex.voiceime.ime.FieldKind
import hk.ixbenex.voiceime.pref.png
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The device's media provider: one image row, served from a file. */
class FakeMediaProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection).apply { row?.let { r -> addRow(projection!!.map { r[it] }) } }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri) = "image/png"
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    companion object {
        var row: Map<String, Any>? = null
        lateinit var file: File
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImeScreenshotsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val committed = mutableListOf<Uri>()
    private val editor = EditorInfo().apply { contentMimeTypes = arrayOf("image/*") }
    private var preview: ScreenshotPreview? = null
    private var collapsed = 0
    private val connection = object : InputConnectionWrapper(null, false) {
        override fun commitContent(info: InputContentInfo, flags: Int, opts: Bundle?): Boolean { committed += info.contentUri; return true }
    }
    private val screenshots = ImeScreenshots(app, Handler(Looper.getMainLooper()), { connection }, { editor }, { collapsed++ }, { preview = it })

    init {
        FakeMediaProvider.file = File(app.cacheDir, "shot.png").apply { writeBytes(png(0x336699)) }
        Robolectric.setupContentProvider(FakeMediaProvider::class.java, MediaStore.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
    }

    @After fun close() = screenshots.close()

    private fun screenshot(name: String = "Screenshot_20261218-040000.png", folder: String = "Pictures/Screenshots/", ageMs: Long = 30_000) {
        FakeMediaProvider.row = mapOf(
            MediaStore.Images.Media._ID to 42L, MediaStore.Images.Media.MIME_TYPE to "image/png",
            MediaStore.Images.Media.DISPLAY_NAME to name, MediaStore.Images.Media.RELATIVE_PATH to folder,
            MediaStore.Images.Media.DATE_ADDED to (System.currentTimeMillis() - ageMs) / 1000,
            MediaStore.Images.Media.SIZE to FakeMediaProvider.file.length(),
        )
    }

    /** Lets the worker finish its lookup and runs what it posted. */
    private fun settle() = repeat(20) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }

    @Test fun aFreshScreenshotShowsAndPastesIntoAFieldAcceptingImages() {
        screenshot()
        screenshots.startInput(FieldKind.Text)
        settle()
        assertNotNull(preview?.bitmap)
        assertEquals(1, collapsed)
        screenshots.paste()
        assertEquals(listOf(Uri.parse("content://media/external/images/media/42")), committed)
        assertNull(preview)
        // The pasted screenshot is not offered again.
        screenshots.startInput(FieldKind.Text)
        settle()
        assertNull(preview)
    }

    @Test fun nothingShowsForAnOldScreenshotAnotherImageOrAFieldWithoutImages() {
        screenshot(ageMs = 10 * 60_000)
        screenshots.startInput(FieldKind.Text); settle()
        assertNull(preview)
        screenshot(name = "IMG_20261218_040000.png", folder = "DCIM/Camera/")
        screenshots.startInput(FieldKind.Text); settle()
        assertNull(preview)
        screenshot()
        editor.contentMimeTypes = null
        screenshots.startInput(FieldKind.Text); settle()
        assertNull(preview)
        assertEquals(0, collapsed)
    }
}
