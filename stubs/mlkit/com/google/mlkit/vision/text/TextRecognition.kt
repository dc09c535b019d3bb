/*
 * Stands in for ML Kit's text recognition (com.google.mlkit.vision.text), with only the members the
 * app calls. The image goes to Debian's tesseract (packages tesseract-ocr and tesseract-ocr-chi-tra)
 * as a temporary PNG, read with the traditional Chinese model.
 */
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Matrix
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.mlKitWorker
import com.google.mlkit.common.runTool
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable
import java.io.File

interface TextRecognizerOptionsInterface

class Text internal constructor(val text: String)

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptionsInterface) = TextRecognizer()
}

class TextRecognizer internal constructor() : Closeable {
    fun process(image: InputImage): Task<Text> = Tasks.call(mlKitWorker) {
        val png = File.createTempFile("ocr", ".png")
        try {
            val bitmap = if (image.rotationDegrees == 0) image.bitmap else Bitmap.createBitmap(
                image.bitmap, 0, 0, image.bitmap.width, image.bitmap.height,
                Matrix().apply { postRotate(image.rotationDegrees.toFloat()) }, true,
            )
            png.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) }
            Text(runTool(listOf("tesseract", png.path, "stdout", "-l", "chi_tra")).trim())
        } finally {
            png.delete()
        }
    }

    override fun close() {}
}
