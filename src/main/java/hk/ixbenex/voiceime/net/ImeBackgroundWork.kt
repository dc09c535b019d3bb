package hk.ixbenex.voiceime.net

import java.io.Closeable
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ImeBackgroundWork(
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000L },
) : Closeable {
    // An upload should start immediately after dictation, not wait behind a
    // long-running app-update download. Keep those flows independent while a
    // small bounded queue keeps the maintenance work to a single thread;
    // maintenance work the queue rejects is dropped.
    val voice: ExecutorService = Executors.newSingleThreadExecutor()
    val updates: ExecutorService = Executors.newSingleThreadExecutor()
    private val maintenance = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(8),
    )
    private var lastWarmup: Long? = null
    private var warming = false

    val diagnostics: Executor = Executor { command -> submit(command) }

    /** Queues [work] on the maintenance thread; false if the queue rejected it. */
    private fun submit(work: Runnable): Boolean = try {
        maintenance.execute(work)
        true
    } catch (e: RejectedExecutionException) {
        false
    }

    /** Runs one warmup at a time, skipped within a minute of the last accepted one. */
    @Synchronized
    fun warmup(work: () -> Unit) {
        val now = nowMs()
        if (warming) return
        val last = lastWarmup
        if (last != null && now - last in 0L until 60_000L) return
        warming = true
        val submitted = submit {
            try {
                work()
            } finally {
                synchronized(this@ImeBackgroundWork) { warming = false }
            }
        }
        if (submitted) {
            lastWarmup = now
        } else {
            warming = false
        }
    }

    override fun close() {
        voice.shutdownNow()
        updates.shutdownNow()
        maintenance.shutdownNow()
    }
}
