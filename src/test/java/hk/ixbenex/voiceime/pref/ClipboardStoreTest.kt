/*
 * Exercises ClipboardStore on Robolectric through its public calls: recording text and image
 * clips, paging, deleting by id or by filter, and the OCR queue, plus a ClipboardBackup restore
 * that has to fail as a whole. Images are real PNGs made by png, so the same colour gives the same
 * bytes and two rows can share one stored file. Each test gets fresh stores, one of them on a
 * separate "restored.db" as the restore target, and both are closed after the test.
 */
package hk.ixbenex.voiceime.pref

import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

/** A real PNG of one colour, so each colour gives another content hash. */
internal fun png(rgb: Int): ByteArray {
    // An 8 by 6 image with every pixel set to rgb; the same rgb always yields the same bytes,
    // which lets two image clips point at one file.
    val image = BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until 8) for (y in 0 until 6) image.setRGB(x, y, rgb)
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ClipboardStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = ClipboardStore(context)
    /**
     * A second store on its own database file, so the restore target starts empty whatever the
     * main store holds.
     */
    private val restored = ClipboardStore(context, "restored.db")
    /**
     * A fixed epoch time in milliseconds; the tests add 86_400_000, one day, to land on the next
     * day.
     */
    private val day = 1_700_000_000_000L

    @After fun close() { store.close(); restored.close() }

    /**
     * Saves the PNG into the store's images, records an image row with an empty body that refers
     * to it, and returns the saved image so tests can read its name.
     */
    private fun image(store: ClipboardStore, rgb: Int, event: Long, at: Long) =
        store.images.save(ByteArrayInputStream(png(rgb))).also { store.record("image", "", event, at, it) }

    @Test fun aRestoreThatFailsItsChecksChangesNothing() {
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { z ->
                z.putNextEntry(ZipEntry("manifest.json")); z.write("""{"format":"voice-ime-clipboard","version":1}""".toByteArray())
                // The record names an asset of 64 zeros while the archive holds only one of 64
                // ones whose bytes do not hash to that name, so the restore has to fail.
                z.putNextEntry(ZipEntry("records.json")); z.write("""[{"kind":"text","body":"a"},{"kind":"image","body":"","asset":"${"0".repeat(64)}.png","mime":"image/png"}]""".toByteArray())
                // An image whose bytes do not hash to its name.
                z.putNextEntry(ZipEntry("images/${"1".repeat(64)}.png")); z.write(png(0x00ff00))
            }
        }.toByteArray()
        assertTrue(runCatching { ClipboardBackup(context, restored).restoreFrom(ByteArrayInputStream(zip)) }.isFailure)
        // After the failure neither record is kept, not even the valid text "a", and the images
        // folder holds no file.
        assertEquals(0L, restored.count())
        assertTrue(restored.images.file("${"1".repeat(64)}.png").parentFile!!.list()!!.isEmpty())
    }

    /**
     * Event 5 twice on one day stays at 1 copy; event 6 the same day makes 2; event 7 a day later
     * starts a second row at 1, which page(0) lists first.
     */
    @Test fun aClipCountsAgainOnlyForANewEventAndOncePerDay() {
        store.record("text", "same", 5, day)
        store.record("text", "same", 5, day + 10)
        assertEquals(1L, store.page(0).single().copies)
        store.record("text", "same", 6, day + 20)
        assertEquals(2L, store.page(0).single().copies)
        store.record("text", "same", 7, day + 86_400_000)
        assertEquals(listOf(1L, 2L), store.page(0).map { it.copies })
    }

    @Test fun deletingARowKeepsAnImageAnotherRowStillUses() {
        // Both rows use the same colour and so share one file; deleting the row page(0) lists
        // first must leave the file, and only the kind filter, which removes the other row too,
        // takes it away.
        val picture = image(store, 0x0000ff, 1, day)
        image(store, 0x0000ff, 2, day + 86_400_000)
        val file = store.images.file(picture.name)
        store.delete(listOf(store.page(0).first().id))
        assertTrue(file.exists())
        store.delete(ClipFilter(kind = "image"))
        assertFalse(file.exists())
    }

    @Test fun ocrSkipsAFailedImageUntilItsErrorIsCleared() {
        val picture = image(store, 0x00ffff, 1, day)
        assertEquals(picture.name, store.nextOcrImage())
        store.markOcrFailed(picture.name)
        assertNull(store.nextOcrImage())
        // Removing every metadata row whose name starts with "ocr-error:" clears the failure mark,
        // so the image is offered again.
        store.database.delete("metadata", "name LIKE 'ocr-error:%'", null)
        assertEquals(picture.name, store.nextOcrImage())
        // Even empty OCR text counts as done, so nothing is left to offer.
        store.setOcrText(picture.name, "")
        assertNull(store.nextOcrImage())
    }
}
