/*
 * Runs ML Kit digital ink recognition for one fixed language model. Every ML Kit call starts on a
 * single worker thread, and every result is posted back to the main thread. The model is built
 * lazily, and the recognizer client is created on the first recognize and then reused; both are
 * touched only on the worker. A closed flag is checked at submit, on the worker and before
 * delivery, so calls after close neither run nor call back. Failures are logged and answered with
 * null, or with false for download.
 */
package hk.ixbenex.voiceime.handwriting

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.mlkit.common.MlKitException
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognition
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognitionModel
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognitionModelIdentifier
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognizer
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognizerOptions
import hk.ixbenex.voiceime.ime.InkRequest
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

internal class MlKitInkRecognizer : InkRecognizer {
    private val model by lazy {
        val identifier = checkNotNull(DigitalInkRecognitionModelIdentifier.fromLanguageTag("zh-Hani-HK"))
        DigitalInkRecognitionModel.builder(identifier).build()
    }
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val closed = AtomicBoolean(false)
    /**
     * Closed and cleared on the worker by close.
     */
    private var client: DigitalInkRecognizer? = null

    /**
     * Answers null when the check cannot start or fails, so null means unknown rather than not
     * downloaded.
     */
    override fun isDownloaded(callback: (Boolean?) -> Unit) = submit({ deliver { callback(null) } }) {
        RemoteModelManager.getInstance().isModelDownloaded(model)
            .addOnSuccessListener { deliver { callback(it) } }
            .addOnFailureListener { report("check", it); deliver { callback(null) } }
    }

    override fun download(callback: (Boolean) -> Unit) = submit({ deliver { callback(false) } }) {
        RemoteModelManager.getInstance().download(model, DownloadConditions.Builder().build())
            .addOnSuccessListener { deliver { callback(true) } }
            .addOnFailureListener { report("download", it); deliver { callback(false) } }
    }

    override fun recognize(request: InkRequest, width: Float, height: Float, callback: (List<String>?) -> Unit) =
        submit({ deliver { callback(null) } }) {
            // Reading and writing client only on the single worker thread means it is created at
            // most once.
            val recognizer = client ?: DigitalInkRecognition.getClient(
                DigitalInkRecognizerOptions.builder(model).build(),
            ).also { client = it }
            val (nativeInk, recognitionContext) = inkRecognitionInput(request, width, height)
            recognizer.recognize(nativeInk, recognitionContext)
                .addOnSuccessListener { result ->
                    deliver { callback(result.candidates.map { it.text }) }
                }
                .addOnFailureListener { report("recognize", it); deliver { callback(null) } }
        }

    // Runs work on the single worker thread; setup errors are reported and answered through failure.
    private fun submit(failure: () -> Unit, work: () -> Unit) {
        // After close nothing is queued and the callback never fires.
        if (closed.get()) return
        try {
            worker.execute {
                // Checked again because close may happen between queuing and running; skipped work
                // also skips the failure callback.
                if (closed.get()) return@execute
                try {
                    work()
                } catch (e: Exception) {
                    report("setup", e)
                    failure()
                }
            }
        } catch (_: RejectedExecutionException) {}
    }

    private fun deliver(block: () -> Unit) {
        // Checked on the main thread so callbacks posted before close do not fire after it.
        main.post { if (!closed.get()) block() }
    }

    private fun report(operation: String, error: Exception) {
        // Exceptions that are not MlKitException are logged with code -1.
        val code = (error as? MlKitException)?.errorCode ?: -1
        Log.w("ImeInk", "$operation failed: ${error.javaClass.simpleName}, code=$code")
    }

    override fun close() {
        // Only the first close acts; later calls return at once.
        if (!closed.compareAndSet(false, true)) return
        // Queued before shutdown, so the client is closed on the worker after tasks already
        // waiting, which shutdown still lets run.
        worker.execute { client?.close(); client = null }
        worker.shutdown()
    }
}
