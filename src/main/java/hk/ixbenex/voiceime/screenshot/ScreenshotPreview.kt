/*
 * The screenshot the chip offers: the MediaStore row and its thumbnail.
 */
package hk.ixbenex.voiceime.screenshot

import android.graphics.Bitmap
import hk.ixbenex.voiceime.ime.ScreenshotCandidate

data class ScreenshotPreview(val candidate: ScreenshotCandidate, val bitmap: Bitmap)
