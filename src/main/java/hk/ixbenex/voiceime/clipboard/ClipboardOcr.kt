/*
 * Runs on-device Chinese text recognition on one stored clipboard image and blocks the calling
 * thread until the text is saved to the store.
 */
package hk.ixbenex.voiceime.clipboard

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import hk.ixbenex.voiceime.pref.ClipboardStore
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

object ClipboardOcr {
    fun recognize(store: ClipboardStore, asset: String): String {
        // Throws with a message when the thumbnail cannot be loaded.
        val bitmap = store.images.thumbnail(asset, 3072) ?: error("未能讀取圖片")
        val recognizer = TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
        val task: Task<Text> = try {
            recognizer.process(InputImage.fromBitmap(bitmap, 0))
        } catch (e: Exception) {
            recognizer.close()
            bitmap.recycle()
            throw e
        }
        // 辨識完成後才釋放辨識器及圖片；等待逾時亦不會提早回收。
        task.addOnCompleteListener(Executor { it.run() }) {
            recognizer.close()
            bitmap.recycle()
        }
        // Waits at most 90 seconds; a timeout or recognition failure throws before setOcrText, so
        // nothing is stored.
        val text = Tasks.await(task, 90, TimeUnit.SECONDS).text
        store.setOcrText(asset, text)
        return text
    }
}
