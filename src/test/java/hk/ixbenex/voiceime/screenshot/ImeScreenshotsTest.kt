package hk.ixbenex.voiceime.screenshot

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import hk.ixbenex.voiceime.ImeHarness
import hk.ixbenex.voiceime.R
import hk.ixbenex.voiceime.VoiceImeService
import hk.ixbenex.voiceime.pref.png
import org.junit.Assert.assertEquals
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
    /**
     * Answers the stored row's values in the requested column order, or an empty cursor when no
     * row is set; selection, arguments and sort are ignored, so the service's own checks decide
     * what counts as a fresh screenshot.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection).apply { row?.let { r -> addRow(projection!!.map { r[it] }) } }
    /**
     * Every URI opens the same file, read-only.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri) = "image/png"
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    companion object {
        /**
         * Kept in the companion because Robolectric creates the provider instance from its class,
         * so the test can only reach it through shared state.
         */
        var row: Map<String, Any>? = null
        lateinit var file: File
    }
}

/** Screenshot paste through VoiceImeService's input view, with the media provider playing the device. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImeScreenshotsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val received = mutableListOf<Uri>()

    init {
        // Writes the PNG the provider serves, then registers the provider and grants the media
        // permission before any keyboard is built.
        FakeMediaProvider.file = File(app.cacheDir, "shot.png").apply { writeBytes(png(0x336699)) }
        Robolectric.setupContentProvider(FakeMediaProvider::class.java, MediaStore.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
    }

    private fun screenshot(name: String = "Screenshot_20261218-040000.png", folder: String = "Pictures/Screenshots/", ageMs: Long = 30_000) {
        // One screenshot row with id 42; DATE_ADDED is in seconds, so the default age of 30_000 ms
        // puts it 30 seconds back, and SIZE matches the served file.
        FakeMediaProvider.row = mapOf(
            MediaStore.Images.Media._ID to 42L, MediaStore.Images.Media.MIME_TYPE to "image/png",
            MediaStore.Images.Media.DISPLAY_NAME to name, MediaStore.Images.Media.RELATIVE_PATH to folder,
            MediaStore.Images.Media.DATE_ADDED to (System.currentTimeMillis() - ageMs) / 1000,
            MediaStore.Images.Media.SIZE to FakeMediaProvider.file.length(),
        )
    }

    /** Starts input on a text field, accepting images or not, and lets the lookup finish. */
    private fun keyboard(acceptsImages: Boolean = true): ImageView {
        val ime = ImeHarness(VoiceImeService::class.java)
        if (acceptsImages) {
            // Keeps the first item's URI of each payload and returns null, which consumes the
            // whole payload.
            ime.editor.setOnReceiveContentListener(arrayOf("image/*")) { _, payload -> received += payload.clip.getItemAt(0).uri; null }
            ime.start()
        }
        // Twenty rounds of a 50 ms sleep and looper idling, about one second, give the background
        // lookup time to post its result.
        repeat(20) { Thread.sleep(50); ime.idle() }
        return ime.inputView.findViewById(R.id.key_screenshot)
    }

    @Test fun aFreshScreenshotShowsAChipAndATapPastesIt() {
        screenshot()
        val chip = keyboard()
        assertEquals(View.VISIBLE, chip.visibility)
        chip.performClick()
        // The pasted URI is the row's id 42 under the external images content URI, and after the
        // paste the chip hides.
        assertEquals(listOf(Uri.parse("content://media/external/images/media/42")), received)
        assertEquals(View.GONE, chip.visibility)
    }

    @Test fun nothingShowsForAnOldScreenshotAnotherImageOrAFieldWithoutImages() {
        // Ten minutes old is too old, a camera-named image in DCIM/Camera is not a screenshot, and
        // an editor that takes no images gets no chip even for a fresh screenshot.
        screenshot(ageMs = 10 * 60_000)
        assertEquals(View.GONE, keyboard().visibility)
        screenshot(name = "IMG_20261218_040000.png", folder = "DCIM/Camera/")
        assertEquals(View.GONE, keyboard().visibility)
        screenshot()
        assertEquals(View.GONE, keyboard(acceptsImages = false).visibility)
    }
}
