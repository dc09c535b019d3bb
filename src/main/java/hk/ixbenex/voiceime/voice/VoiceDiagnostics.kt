/*
 * Keeps a rolling log of voice input events and optional transcripts, saves it to a local file and
 * feeds an upload outbox. Public entry points hand all reads and writes of the ring and outbox to
 * a single background thread, so the cached state only changes on that thread. The record calls
 * format a line and pass it to enqueue. That step appends it to the ring, adds it to the outbox
 * when uploads are on, saves both files and schedules the upload job. The upload job then calls
 * prepare, acknowledge and hasPending, which block on that same thread.
 */
package hk.ixbenex.voiceime.voice

import android.content.Context
import android.os.Build
import android.util.AtomicFile
import android.view.MotionEvent
import android.view.View
import hk.ixbenex.voiceime.BuildConfig
import hk.ixbenex.voiceime.ime.DiagnosticOutbox
import hk.ixbenex.voiceime.ime.DiagnosticUploadPolicy
import hk.ixbenex.voiceime.ime.VoiceDiagnosticBatch
import hk.ixbenex.voiceime.ime.VoiceDiagnosticSession
import hk.ixbenex.voiceime.ime.parseVoiceTranscript
import hk.ixbenex.voiceime.ime.validDiagnosticLine
import hk.ixbenex.voiceime.ime.voiceTranscriptLine
import hk.ixbenex.voiceime.pref.ImePrefs
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.collections.ArrayDeque

object VoiceDiagnostics {
    /**
     * Largest number of lines kept in the ring and its file; older lines are dropped from the
     * front.
     */
    private const val LIMIT = 80

    /**
     * Lazily loaded cache of the ring; null until load first runs.
     */
    private var lines: ArrayDeque<String>? = null
    private var outbox: DiagnosticOutbox? = null
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Gives session ids and segment numbers; recordText writes nothing when no session id is
     * active.
     */
    private val session = VoiceDiagnosticSession { UUID.randomUUID().toString() }

    @Volatile
    private var held = false

    private fun file(context: Context) =
        AtomicFile(context.applicationContext.getFileStreamPath("voice-events.txt"))

    /**
     * Reads the ring once from disk, keeping only valid lines and at most the last LIMIT of them;
     * a read failure gives an empty ring.
     */
    private fun load(context: Context): ArrayDeque<String> {
        lines?.let { return it }
        return ArrayDeque(runCatching {
            file(context).readFully().toString(Charsets.UTF_8).lineSequence()
                .filter(::validDiagnosticLine)
                .toList()
                .takeLast(LIMIT)
        }.getOrDefault(emptyList())).also { lines = it }
    }
    private fun queueFile(context: Context) =
        AtomicFile(context.applicationContext.getFileStreamPath("voice-diagnostics-outbox.txt"))
    private fun enabled(context: Context) =
        ImePrefs(context).diagnosticUploadPolicy() == DiagnosticUploadPolicy.Auto
    private fun textEnabled(context: Context) =
        enabled(context) && ImePrefs(context).diagnosticTextEnabled()
    /**
     * If the outbox file is missing or fails to decode, a fresh outbox is built and seeded from
     * the ring, but only when uploads are enabled.
     */
    private fun queue(context: Context) = outbox ?: run {
        val file = queueFile(context)
        (runCatching { file.readFully().toString(Charsets.UTF_8) }.getOrNull()
            ?.let { DiagnosticOutbox.decode(it) }
            ?: DiagnosticOutbox().also { loaded ->
                if (enabled(context)) load(context).forEach(loaded::add)
            }).also { outbox = it }
    }
    /**
     * Writes the whole text atomically; on any failure failWrite discards the partial write and
     * the exception is swallowed.
     */
    private fun write(atomic: AtomicFile, text: String) {
        var stream: FileOutputStream? = null
        try {
            stream = atomic.startWrite()
            stream.write(text.toByteArray(Charsets.UTF_8))
            atomic.finishWrite(stream)
        } catch (e: Exception) {
            if (stream != null) atomic.failWrite(stream)
        }
    }
    private fun persist(context: Context) {
        write(queueFile(context), queue(context).encode())
    }

    fun initialize(context: Context) = kick(context)

    /**
     * Settles stored data against the current settings. Turning text off strips transcript lines
     * from the outbox and the ring. Turning uploads off empties the outbox and cancels the job.
     * Otherwise the job is scheduled if work remains.
     */
    fun kick(context: Context) {
        val app = context.applicationContext
        io.execute {
            val outbox = queue(app)
            if (!textEnabled(app)) {
                outbox.removeText()
                load(app).removeAll { it.contains(" VoiceText ") }
                write(file(app), load(app).joinToString("\n", postfix = "\n"))
            }
            if (!enabled(app)) {
                outbox.clear()
                persist(app)
                VoiceDiagnosticUploadJob.cancel(app)
                return@execute
            }
            persist(app)
            if (outbox.pending.isNotEmpty() || outbox.batch != null) {
                VoiceDiagnosticUploadJob.schedule(
                    app,
                    (outbox.nextAt - System.currentTimeMillis()).coerceIn(3_000, 60_000),
                )
            }
        }
    }

    fun policyChanged(context: Context) {
        // Cancels first so that no job scheduled under the old policy survives; kick reschedules
        // if needed.
        VoiceDiagnosticUploadJob.cancel(context)
        kick(context)
    }

    /**
     * A batch holding transcript lines may only go out while text collection is still enabled.
     */
    fun mayUpload(context: Context, batch: VoiceDiagnosticBatch): Boolean =
        enabled(context) && (
            textEnabled(context) || batch.events.none {
                it.contains(" VoiceText ")
            }
        )

    fun recordText(
        context: Context,
        source: String,
        kind: String,
        committed: Boolean,
        text: String,
    ) {
        if (!textEnabled(context) || text.isBlank()) return
        val id = session.id ?: return
        val line = voiceTranscriptLine(
            System.currentTimeMillis(), BuildConfig.VERSION_NAME, id, session.nextSegment(),
            source, kind, committed, text,
        )
        if (!validDiagnosticLine(line)) return
        enqueue(context.applicationContext, line, text = true)
    }

    fun record(context: Context, event: VoiceEvent, code: Int = 0, attempt: Int = 0) =
        append(context, event, code, attempt, "")

    fun recordTouch(context: Context, view: View, event: MotionEvent) {
        val type = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> VoiceEvent.HoldDown
            MotionEvent.ACTION_UP -> VoiceEvent.HoldUp
            MotionEvent.ACTION_CANCEL -> VoiceEvent.TouchCancel
            MotionEvent.ACTION_POINTER_DOWN -> VoiceEvent.MicPointerDown
            MotionEvent.ACTION_POINTER_UP -> VoiceEvent.MicPointerUp
            else -> return
        }
        // Clamped so an out-of-range index cannot reach getX or getPointerId.
        val index = event.actionIndex.coerceIn(0, event.pointerCount - 1)
        val x = event.getX(index)
        val y = event.getY(index)
        // Half-open ranges: with width 100, x=100 counts as outside.
        val inside = x in 0f..<view.width.toFloat() && y in 0f..<view.height.toFloat()
        val elapsed = (event.eventTime - event.downTime).coerceIn(0, 999_999_999)
        val details =
            " p=${event.getPointerId(index)} n=${event.pointerCount}" +
            " flags=${event.flags} tool=${event.getToolType(index)}" +
            " ms=$elapsed inside=${if (inside) 1 else 0}"
        append(context, type, 0, 0, details)
    }

    private fun append(
        context: Context,
        event: VoiceEvent,
        code: Int,
        attempt: Int,
        details: String,
    ) {
        val app = context.applicationContext
        // Start events set held and end events clear it; any other event leaves it unchanged.
        if (event in setOf(VoiceEvent.HoldDown, VoiceEvent.GoogleStart, VoiceEvent.CloudStart)) {
            held = true
        }
        if (event in setOf(
                VoiceEvent.HoldUp, VoiceEvent.TouchCancel, VoiceEvent.GoogleFinished,
                VoiceEvent.GoogleCancel, VoiceEvent.CloudFinished, VoiceEvent.CloudCancel,
                VoiceEvent.WindowHidden, VoiceEvent.InputViewFinished,
            )
        ) {
            held = false
        }
        val active = session.event(event.name)
        // Adds the active session id when the session reports one.
        val suffix = active?.let { " s=$it" }.orEmpty()
        val line = "${System.currentTimeMillis()} v${BuildConfig.VERSION_NAME} ${event.name} " +
            "code=$code attempt=$attempt$details$suffix"
        if (!validDiagnosticLine(line)) return
        enqueue(app, line, text = false)
    }

    private fun enqueue(app: Context, line: String, text: Boolean) {
        io.execute {
            // Checked again on the IO thread, since text may have been disabled after the line was
            // queued.
            if (text && !textEnabled(app)) return@execute
            val ring = load(app)
            val outbox = queue(app)
            ring.addLast(line)
            while (ring.size > LIMIT) ring.removeFirst()
            // When uploads are off, the outbox is emptied rather than left holding old lines.
            if (enabled(app)) outbox.add(line) else outbox.clear()
            persist(app)
            write(file(app), ring.joinToString("\n", postfix = "\n"))
            if (enabled(app)) {
                VoiceDiagnosticUploadJob.schedule(
                    app,
                    (outbox.nextAt - System.currentTimeMillis()).coerceIn(3_000, 60_000),
                )
            }
        }
    }

    /**
     * Blocks the caller for up to 5 seconds; a timeout makes get throw.
     */
    fun prepare(context: Context): VoiceDiagnosticBatch? =
        io.submit<VoiceDiagnosticBatch?> {
            if (!textEnabled(context)) queue(context).removeText()
            if (!enabled(context) || held) return@submit null
            val outbox = queue(context)
            val batch = outbox.prepare(
                UUID.randomUUID().toString(), Build.VERSION.SDK_INT, BuildConfig.VERSION_NAME,
                BuildConfig.VERSION_CODE, System.currentTimeMillis(),
            )
            persist(context)
            batch
        }.get(5, TimeUnit.SECONDS)

    fun acknowledge(context: Context, id: String) {
        io.submit {
            if (enabled(context)) {
                queue(context).acknowledge(id)
                persist(context)
            }
        }.get(5, TimeUnit.SECONDS)
    }

    fun hasPending(context: Context): Boolean =
        io.submit<Boolean> {
            if (!enabled(context)) return@submit false
            // An in-flight batch counts as pending even when no new lines are queued.
            queue(context).let { it.batch != null || it.pending.isNotEmpty() }
        }.get(5, TimeUnit.SECONDS)

    fun read(context: Context): String =
        runCatching {
            io.submit<String> {
                // Transcript lines are shown in a readable key=value form; any other line is shown
                // as stored.
                val info = "voice-ime ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}); Android SDK ${Build.VERSION.SDK_INT}"
                info + "\n" + load(context.applicationContext).joinToString("\n") { line ->
                    val text = parseVoiceTranscript(line)
                    if (text == null) line else {
                        "${text.at} VoiceText s=${text.session} seg=${text.segment} " +
                            "source=${text.source} kind=${text.kind} " +
                            "committed=${text.committed} truncated=${text.truncated} text=${text.text}"
                    }
                }
            }.get(5, TimeUnit.SECONDS)
        }.getOrElse { "語音診斷暫時無法讀取" }
}
