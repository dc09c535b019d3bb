/*
 * Works through the store's images that still need text recognition, one at a time on a single
 * background thread. The running flag stops a second schedule call from starting another pass
 * while one is active. A failed image is marked and the loop moves on to the next.
 */
package hk.ixbenex.voiceime.clipboard

import android.content.Context
import hk.ixbenex.voiceime.pref.ClipboardStore
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/** 在背景逐張處理未取字的圖片；同一時間只執行一批。 */
object ClipboardOcrQueue {
    /**
     * A single thread means OCR passes never overlap.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val running = AtomicBoolean(false)
    val isRunning: Boolean get() = running.get()

    fun schedule(context: Context) {
        // compareAndSet makes a concurrent caller return at once instead of queuing duplicate
        // work.
        if (!running.compareAndSet(false, true)) return
        // Only the application context is kept, so the worker holds no Activity.
        val appContext = context.applicationContext
        executor.execute {
            try {
                ClipboardStore(appContext).use { store ->
                    while (true) {
                        val asset = store.nextOcrImage() ?: break
                        try {
                            ClipboardOcr.recognize(store, asset)
                        } catch (_: Exception) {
                            store.markOcrFailed(asset)
                        }
                    }
                }
            } catch (_: Exception) {
            } finally { running.set(false) }
        }
    }
}
