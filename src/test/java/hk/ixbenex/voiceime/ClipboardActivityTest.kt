/*
 * Tests ClipboardActivity against a real ClipboardStore: list filters, multi-select delete, OCR
 * text in the image preview, save-as, panning after a pinch, and a backup and restore round trip.
 * Each test seeds the store, then launches the activity. settle() alternates short sleeps with
 * main-looper idles so work finished off the main thread is posted back and shown before
 * assertions run. rows() builds every row view, settles, then maps each adapter item to its text,
 * or to "image" for image clips. The class runs in native graphics mode, so PNG decoding and
 * drawing are real.
 */
package hk.ixbenex.voiceime

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Matrix
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import hk.ixbenex.voiceime.ime.clipboardDay
import hk.ixbenex.voiceime.pref.ClipPreview
import hk.ixbenex.voiceime.pref.ClipboardStore
import hk.ixbenex.voiceime.pref.png
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.time.LocalDate
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ClipboardActivityTest {
    /**
     * The store shares the application the activity uses, so seeded clips appear in its list; it
     * is closed after each test.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val store = ClipboardStore(app)
    private val now = System.currentTimeMillis()
    /**
     * Three days back, so this clip falls on a different calendar day from the others and the day
     * filter can isolate it.
     */
    private val earlier = now - 3 * 86_400_000L
    private lateinit var activity: ClipboardActivity

    @After fun close() = store.close()

    /**
     * Ten rounds of a 30 ms sleep followed by a main-looper idle, roughly 300 ms, for background
     * work to post its results.
     */
    private fun settle() = repeat(10) { Thread.sleep(30); shadowOf(Looper.getMainLooper()).idle() }

    private fun launch() { activity = Robolectric.buildActivity(ClipboardActivity::class.java).setup().get(); settle() }

    /**
     * Seeds three text clips and one image clip; the image is newest and "alpha note" is oldest.
     * "alpha note" is marked favourite, and the image's file name is returned for file checks.
     */
    private fun seed(): String {
        store.record("text", "alpha note", 1, earlier)
        store.record("text", "beta 50% off", 2, now - 2000)
        store.record("text", "gamma 500 items", 3, now - 1000)
        val image = store.images.save(ByteArrayInputStream(png(0xff8800)))
        store.record("image", "", 4, now, image)
        store.setOcrText(image.name, "")
        // The favourite is found by its text on page 0, because its id is assigned by the store.
        store.setFavorite(store.page(0).first { it.text == "alpha note" }.id, true)
        return image.name
    }

    private val list get() = activity.findViewById<ListView>(R.id.clipboard_entries)
    /**
     * Builds a fresh row view with no recycled view, so each call gives a view bound to that item.
     */
    private fun row(index: Int): View = list.adapter.getView(index, null, list)
    private fun rows(): List<String> {
        repeat(list.adapter.count) { row(it) }
        settle()
        return (0 until list.adapter.count).map { (list.adapter.getItem(it) as ClipPreview).let { clip -> if (clip.kind == "image") "image" else clip.text } }
    }

    /**
     * Collects the text of every TextView in a view tree, depth first, so a dialog's content can
     * be searched without knowing its layout.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test fun searchKindAndDayFilterTheListWithTheFavouriteOnTop() {
        seed()
        launch()
        // The favourite comes first despite being oldest; the rest follow newest first.
        assertEquals(listOf("alpha note", "image", "gamma 500 items", "beta 50% off"), rows())
        activity.findViewById<EditText>(R.id.clipboard_search).setText("50%")
        // The looper is advanced 250 ms before settling, so a delayed search has run. "50%"
        // matches only the beta clip, which shows that % is matched literally and does not match
        // "500".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); settle()
        assertEquals(listOf("beta 50% off"), rows())
        activity.findViewById<EditText>(R.id.clipboard_search).setText("")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); settle()
        val kind = activity.findViewById<Spinner>(R.id.clipboard_kind)
        // The kind spinner's listener is called directly; position 2 leaves only the image clip,
        // and position 0 below shows all kinds again.
        kind.onItemSelectedListener!!.onItemSelected(kind, null, 2, 2L); settle()
        assertEquals(listOf("image"), rows())
        kind.onItemSelectedListener!!.onItemSelected(kind, null, 0, 0L); settle()
        activity.findViewById<Button>(R.id.clipboard_date).performClick()
        // Item 1 of the date menu opens a DatePickerDialog; its month is zero-based, hence
        // monthValue - 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val day = LocalDate.parse(clipboardDay(earlier))
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(day.year, day.monthValue - 1, day.dayOfMonth) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(listOf("alpha note"), rows())
    }

    @Test fun multiSelectDeletesTheCheckedRowsAndTheirUnusedImage() {
        val image = seed()
        launch()
        // Row views are built first so the long click and tap below act on the adapter's current
        // items.
        rows()
        // A long click on row 1 (the image) starts selection, and a tap on row 3 (beta) adds it,
        // leaving alpha and gamma after the confirmed delete.
        row(1).performLongClick()
        row(3).performClick()
        activity.findViewById<Button>(R.id.clipboard_delete_selected).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(listOf("alpha note", "gamma 500 items"), rows())
        // The deleted image clip was the only one using the file, so the file is gone from disk.
        assertFalse(store.images.file(image).exists())
    }

    @Test fun thePreviewShowsTextRecognisedInAnImage() {
        val picture = BufferedImage(400, 120, BufferedImage.TYPE_INT_RGB)
        // Draws "1218" in 64 pt black sans serif on a white 400x120 image, then encodes it to PNG
        // bytes in memory.
        picture.createGraphics().apply { color = Color.WHITE; fillRect(0, 0, 400, 120); color = Color.BLACK; font = Font(Font.SANS_SERIF, Font.PLAIN, 64); drawString("1218", 40, 85) }
        val bytes = ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray()
        store.record("image", "", 1, now, store.images.save(ByteArrayInputStream(bytes)))
        val id = store.page(0).single().id
        // Resuming the manager starts the OCR queue, which hands the image to the text recognizer.
        launch()
        val deadline = System.currentTimeMillis() + 60_000
        // Polls for up to 60 s until the store has OCR text for the clip's id.
        while (store.ocrText(id) == null && System.currentTimeMillis() < deadline) settle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); settle()
        row(0).performClick()
        settle()
        // The preview dialog's texts include the recognised digits.
        assertTrue(texts(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView).any { "1218" in it })
    }

    @Test fun saveAsWritesTheImageClipWhereThePickerPoints() {
        store.record("image", "", 1, now, store.images.save(ByteArrayInputStream(png(0x3366cc))))
        launch()
        row(0).performClick()
        settle()
        // Walks the dialog's view tree for the button with the save-image caption.
        fun find(view: View): View? = if (view is Button && view.text == "另存圖片") view else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        find(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView)!!.performClick()
        val picked = File(app.cacheDir, "picked.png")
        // Answers the picker's request with a file Uri in the cache directory; the activity writes
        // the clip there, and the bytes must equal the original PNG.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        settle()
        assertArrayEquals(png(0x3366cc), picked.readBytes())
        assertEquals("圖片已儲存", ShadowToast.getTextOfLatestToast())
    }

    @Test fun afterAPinchThePreviewPansFromTheFingerThatStays() {
        store.record("image", "", 1, now, store.images.save(ByteArrayInputStream(png(0x3366cc))))
        launch()
        row(0).performClick()
        settle()
        // The preview image is the ImageView using MATRIX scaling, whose imageMatrix carries the
        // pan and zoom.
        fun find(view: View): ImageView? = if (view is ImageView && view.scaleType == ImageView.ScaleType.MATRIX) view else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        val image = find(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView)!!
        var time = 0L
        // Builds one event with the given pointer ids and coordinates (x and y equal) and a
        // strictly rising event time.
        fun touch(action: Int, vararg points: Pair<Int, Float>) {
            val ids = points.map { (id, _) -> MotionEvent.PointerProperties().apply { this.id = id } }.toTypedArray()
            val at = points.map { (_, p) -> MotionEvent.PointerCoords().apply { x = p; y = p } }.toTypedArray()
            image.dispatchTouchEvent(MotionEvent.obtain(0, time++, action, points.size, ids, at, 0, 0, 1f, 1f, 0, 0, 0, 0))
        }
        fun shiftX() = FloatArray(9).also { image.imageMatrix.getValues(it) }[Matrix.MTRANS_X]
        touch(MotionEvent.ACTION_DOWN, 0 to 200f)
        // The second finger's pointer index, 1, is encoded into the action's pointer-index bits.
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0 to 200f, 1 to 300f)
        // The fingers spread 50, 100, then 150 px each way, so their distance grows from 100 to
        // 400 px.
        for (spread in listOf(50f, 100f, 150f)) touch(MotionEvent.ACTION_MOVE, 0 to 200f - spread, 1 to 300f + spread)
        // The first finger lifts; the second goes on alone and moves 5 px.
        touch(MotionEvent.ACTION_POINTER_UP, 0 to 50f, 1 to 450f)
        val before = shiftX()
        touch(MotionEvent.ACTION_MOVE, 1 to 455f)
        // Only pointer 1 moves, from 450 to 455, and the translation must change by exactly 5 px.
        // This shows the pan follows the remaining finger with no jump from the lifted one.
        assertEquals(5f, shiftX() - before, 0.01f)
    }

    @Test fun aBackupRestoresIntoAnEmptyStoreAndASecondRestoreOnlyMerges() {
        val image = seed()
        launch()
        val tools = activity.findViewById<View>(R.id.clipboard_tools)
        // Opens the tools menu. Item 1 (backup) confirms before the picker and item 2 (restore)
        // confirms after the picker result, which receiveResult returns with the given Uri.
        fun pick(item: Int, result: Uri) {
            tools.performClick()
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
            if (item == 1) ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            settle()
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(result))
            if (item == 2) ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            settle()
        }
        val zip = ByteArrayOutputStream()
        val target = Uri.parse("content://docs/backup.zip")
        // The backup zip written to the target Uri is captured in memory.
        shadowOf(activity.contentResolver).registerOutputStream(target, zip)
        pick(1, target)
        assertEquals("剪貼簿備份已儲存", ShadowToast.getTextOfLatestToast())

        store.clear()
        // After clear(), the first restore adds all four clips. A second restore of the same zip
        // merges all four and adds none, so the list below is unchanged.
        for ((index, expected) in listOf("還原完成：新增 4 筆，合併 0 筆", "還原完成：新增 0 筆，合併 4 筆").withIndex()) {
            val source = Uri.parse("content://docs/restore$index.zip")
            // Each pass registers a new stream at a new Uri, because the previous stream has been
            // read to its end.
            shadowOf(activity.contentResolver).registerInputStream(source, ByteArrayInputStream(zip.toByteArray()))
            pick(2, source)
            assertEquals(expected, ShadowToast.getTextOfLatestToast())
        }
        assertEquals(listOf("alpha note", "image", "gamma 500 items", "beta 50% off"), rows())
        // The restored image file has the same bytes as the seeded PNG.
        assertArrayEquals(png(0xff8800), store.images.file(image).readBytes())
    }
}
