/*
 * Defines a closable handwriting recognizer whose model check, download and recognition answer
 * through callbacks; the check and recognition answer null on failure, the download false.
 */
package hk.ixbenex.voiceime.handwriting

import hk.ixbenex.voiceime.ime.InkRequest
import java.io.Closeable

internal interface InkRecognizer : Closeable {
    fun isDownloaded(callback: (Boolean?) -> Unit)
    fun download(callback: (Boolean) -> Unit)
    fun recognize(request: InkRequest, width: Float, height: Float, callback: (List<String>?) -> Unit)
}
