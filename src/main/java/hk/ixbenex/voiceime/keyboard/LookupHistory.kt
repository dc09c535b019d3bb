/*
 * Runs lookup-history reads and writes on one background thread and hands their results back on
 * the main thread. Writes go through mutate, which shows a toast if the write failed and then
 * fires onChanged. Reads pass a Result to the caller's callback. The closed flag, set by close,
 * stops new work from being queued and drops deliveries that are still pending.
 */
package hk.ixbenex.voiceime.keyboard

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import hk.ixbenex.voiceime.R
import hk.ixbenex.voiceime.ime.lookupCharacters
import hk.ixbenex.voiceime.pref.LookupHistoryStore
import hk.ixbenex.voiceime.pref.LookupPage
import java.io.Closeable
import java.util.concurrent.Executors

class LookupHistory(private val context: Context) : Closeable {
    private val store = LookupHistoryStore(context)
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private var closed = false

    var onChanged: (() -> Unit)? = null

    /**
     * Does nothing when not allowed or already closed. The characters found by lookupCharacters
     * are joined into one string, and a write is queued only if at least one character was found.
     */
    fun record(text: String, allowed: Boolean) {
        if (!allowed || closed) return
        val candidates = lookupCharacters(text)
        if (candidates.isNotEmpty()) mutate { store.record(candidates.joinToString("")) }
    }

    fun setFavorite(char: String, favorite: Boolean) {
        mutate { store.setFavorite(char, favorite) }
    }

    fun clearRecent() {
        mutate { store.clearRecent() }
    }

    fun read(favorites: Boolean, offset: Int, callback: (Result<LookupPage>) -> Unit) {
        if (closed) return
        io.execute {
            val result = runCatching { store.page(favorites, offset) }
            main.post { if (!closed) callback(result) }
        }
    }

    private fun mutate(action: () -> Unit) {
        if (closed) return
        io.execute {
            val result = runCatching(action)
            main.post {
                if (closed) return@post
                if (result.isFailure) {
                    Toast.makeText(context, R.string.lookup_save_failed, Toast.LENGTH_SHORT).show()
                }
                onChanged?.invoke()
            }
        }
    }

    /**
     * Queuing store.close before shutdown makes it the last task, so reads and writes already
     * queued run against an open store.
     */
    override fun close() {
        if (closed) return
        closed = true
        onChanged = null
        io.execute { store.close() }
        io.shutdown()
    }
}
