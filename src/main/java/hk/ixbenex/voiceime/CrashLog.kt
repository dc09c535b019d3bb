/*
 * Records a throwable as a JSON payload and a readable text copy in app-private files, then
 * uploads the payload with an HTTPS POST. write serializes through buildJson, saves the JSON, the
 * text and a marker file, then waits briefly on postSync; the marker is deleted only after a 2xx
 * response. flushPending reads the stored JSON back and retries on a background thread while the
 * marker exists, and read returns the text copy. Each write overwrites all three files, so only
 * the latest report is kept.
 */
package hk.ixbenex.voiceime

import android.content.Context
import android.os.Build
import android.provider.Settings
import hk.ixbenex.voiceime.net.apiBaseUrl
import hk.ixbenex.voiceime.net.imeUserAgent
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * Crash reporting that tries to get the log off the device right away:
 *
 *   uncaught fatal → serialize → write the payload and a PENDING marker →
 *   try to POST synchronously (briefly, on the dying thread) → if it worked
 *   delete the marker → otherwise [flushPending] re-POSTs the same payload
 *   later and only clears the marker after a confirmed upload.
 */
object CrashLog {

    private const val FILE_JSON = "last_crash.json"
    private const val FILE_TXT = "last_crash.txt"
    private const val FILE_PENDING = "last_crash.pending"

    // Upper bound on the stack text sent in the payload.
    private const val MAX_STACK = 12_000
    /**
     * Used as the join wait in postSync and as both connect and read timeouts in post, so the
     * recording thread waits at most this many milliseconds for the upload thread.
     */
    private const val POST_TIMEOUT_MS = 2500

    /** Installs a default uncaught-exception handler that records the crash. */
    fun install(context: Context) {
        // The lambda keeps only the application context, and the earlier handler is captured
        // before replacement so the crash still reaches it after being recorded.
        val app = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            write(app, throwable, thread.name, atCrash = true)
            // Hand off to the previously installed handler.
            previous?.uncaughtException(thread, throwable)
        }
    }

    /** Manual reporting for caught errors. */
    fun write(context: Context, error: Throwable) {
        write(context, error, Thread.currentThread().name, atCrash = false)
    }

    fun write(context: Context, error: Throwable, threadName: String, atCrash: Boolean) {
        val app = context.applicationContext
        val payload = try {
            buildJson(app, error, threadName, atCrash)
        } catch (_: Throwable) {
            // If serialization fails nothing is written or sent, so files and marker from an
            // earlier report stay as they were.
            return // never let reporting itself throw
        }
        try {
            app.openFileOutput(FILE_JSON, Context.MODE_PRIVATE).use {
                it.write(payload.toByteArray(Charsets.UTF_8))
            }
            app.openFileOutput(FILE_TXT, Context.MODE_PRIVATE).use {
                it.write(human(app, error).toByteArray(Charsets.UTF_8))
            }
            // Reached only if both writes above succeeded, because any exception skips the rest of
            // this try and leaves no marker.
            app.openFileOutput(FILE_PENDING, Context.MODE_PRIVATE).use { it.write(1) }
        } catch (_: Throwable) { /* best-effort only */ }

        // Wait at most POST_TIMEOUT_MS for the upload. On failure the PENDING
        // marker and the persisted payload let flushPending retry later.
        if (postSync(payload)) {
            // postSync returns true only for a 2xx response within the wait; a post still running
            // at the timeout leaves the marker, so flushPending may send the same payload again.
            try {
                app.deleteFile(FILE_PENDING)
            } catch (_: Throwable) { /* ignore */ }
        }
    }

    /**
     * Retries uploading a payload whose earlier upload didn't succeed, as
     * shown by the PENDING marker.
     */
    fun flushPending(context: Context) {
        val app = context.applicationContext
        // Without the marker the last payload was either confirmed uploaded or never fully saved,
        // so there is nothing to retry.
        if (!app.getFileStreamPath(FILE_PENDING).exists()) return
        val payload = try {
            app.getFileStreamPath(FILE_JSON).readText(Charsets.UTF_8)
        } catch (_: Throwable) {
            return
        }
        if (payload.isBlank()) return
        // The network call runs on its own thread so the caller isn't blocked; the marker is
        // deleted only on a 2xx response, so a failure keeps it for the next call.
        Thread({
            if (post(payload)) {
                try {
                    app.deleteFile(FILE_PENDING)
                } catch (_: Throwable) {
                }
            }
        }, "crash-flush").start()
    }

    /** Human-readable last crash, or null if none was recorded. */
    fun read(context: Context): String? = try {
        val f = context.applicationContext.getFileStreamPath(FILE_TXT)
        // An empty text file is treated the same as a missing one.
        if (f.exists() && f.length() > 0) f.readText(Charsets.UTF_8) else null
    } catch (_: Throwable) {
        null
    }

    // -- human copy + payload ---------------------------------------------

    private fun human(context: Context, error: Throwable): String =
        ("version=${BuildConfig.VERSION_NAME} code=${BuildConfig.VERSION_CODE}\n" +
            "${Build.MANUFACTURER} ${Build.MODEL} sdk=${Build.VERSION.SDK_INT}\n" +
            stack(error)).take(16000)

    private fun buildJson(context: Context, error: Throwable, thread: String, atCrash: Boolean): String {
        // Falls back to "unknown" when the ANDROID_ID lookup returns null or throws.
        val deviceId = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
        } catch (_: Throwable) {
            "unknown"
        }
        // Trimmed to MAX_STACK characters before fingerprinting, so the fingerprint and the sent
        // stack come from the same text.
        val stack = stack(error).take(MAX_STACK)
        val exception = error.javaClass.name

        return buildString {
            append('{')
            // A fresh random id per report; a payload retried by flushPending keeps the id
            // assigned here because the stored JSON is resent unchanged.
            field("id", UUID.randomUUID().toString()); append(',')
            field("device_id", deviceId); append(',')
            field("manufacturer", Build.MANUFACTURER); append(',')
            field("model", Build.MODEL); append(',')
            // Numbers and the at_crash boolean are appended unquoted, while every string value
            // goes through field and jsonQuote.
            append("\"sdk\":").append(Build.VERSION.SDK_INT); append(',')
            field("os_release", Build.VERSION.RELEASE); append(',')
            field("version_name", BuildConfig.VERSION_NAME); append(',')
            append("\"version_code\":").append(BuildConfig.VERSION_CODE); append(',')
            field("exception", exception); append(',')
            field("thread", thread); append(',')
            field("fingerprint", fingerprint(exception, stack)); append(',')
            field("stack", stack); append(',')
            append("\"at_crash\":").append(atCrash)
            append('}')
        }
    }

    /**
     * Dedup key: exception class + first stack line from the app's package,
     * falling back to the first stack line.
     */
    private fun fingerprint(exception: String, stack: String): String {
        // Uses the first stack frame in hk.ixbenex (not a header line, whose message varies), else
        // the first line overall, which printStackTrace fills with the exception's toString, else
        // an empty string.
        val firstAppFrame = stack.lineSequence()
            .firstOrNull { it.trimStart().startsWith("at hk.ixbenex") }
            ?: stack.lineSequence().firstOrNull()
            ?: ""
        // The frame keeps its leading tab, so the key looks like
        // "java.lang.IllegalStateException|\tat ..." and is then cut to 240 characters.
        return "$exception|$firstAppFrame".take(240)
    }

    private fun postSync(payload: String): Boolean {
        // A one-element array lets the worker thread pass its result back; it stays false unless
        // post finished and returned true.
        val ok = booleanArrayOf(false)
        val t = Thread({ ok[0] = post(payload) }, "crash-post")
        t.start()
        return try {
            // join returns after the timeout even if the post is still running; the worker thread
            // is left to finish on its own.
            t.join(POST_TIMEOUT_MS.toLong())
            ok[0]
        } catch (_: InterruptedException) {
            false
        }
    }

    private fun post(payload: String): Boolean {
        return try {
            val url = URL(apiBaseUrl().trimEnd('/') + "/v1/crash")
            val conn = url.openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = POST_TIMEOUT_MS
                conn.readTimeout = POST_TIMEOUT_MS
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("User-Agent", imeUserAgent())
                val body = payload.toByteArray(Charsets.UTF_8)
                // Fixed-length mode sends the UTF-8 byte count as Content-Length instead of using
                // chunked encoding.
                conn.setFixedLengthStreamingMode(body.size)
                conn.outputStream.use { it.write(body) }
                // Only a 2xx status counts as delivered; any exception, including a timeout, makes
                // the outer catch return false.
                conn.responseCode in 200..299
            } finally {
                conn.disconnect()
            }
        } catch (_: Throwable) {
            false
        }
    }

    private fun StringBuilder.field(name: String, value: String) {
        append('"').append(name).append("\":").append(jsonQuote(value))
    }

    private fun jsonQuote(value: String): String = buildString(value.length + 2) {
        append('"')
        for (c in value) {
            when (c) {
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                '\t' -> append("\\t")
                '"' -> append("\\\"")
                '\\' -> append("\\\\")
                else -> if (c.code < 0x20) append("\\u").append(c.code.toString(16).padStart(4, '0')) else append(c)
            }
        }
        append('"')
    }

    private fun stack(error: Throwable): String {
        // printStackTrace writes the full trace into the StringWriter, including any cause chain.
        val sw = StringWriter()
        error.printStackTrace(PrintWriter(sw))
        return sw.toString()
    }
}
