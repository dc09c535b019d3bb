/*
 * Runs one voice-dictation round from press to release. It records PCM and, when the chosen method
 * opens a socket, streams that audio to a recognizer, turning stream events into composing and
 * committed text. It falls back to an HTTP transcription of the whole recording when the stream
 * fails, times out or is not used. Stream events go through the onStreamEvent, onUserStop and
 * onUserCancel transitions, which return a new StreamState plus StreamAction values that
 * applyStreamActions carries out. Socket and network results are posted to the main handler and
 * dropped when transcribeGen has moved on since they were issued.
 */
package hk.ixbenex.voiceime.voice

import android.os.Handler
import android.view.inputmethod.InputConnection
import hk.ixbenex.voiceime.audio.PcmRecorder
import hk.ixbenex.voiceime.audio.WavPcm
import hk.ixbenex.voiceime.ime.AsrMethod
import hk.ixbenex.voiceime.ime.StreamAction
import hk.ixbenex.voiceime.ime.StreamClientEvent
import hk.ixbenex.voiceime.ime.StreamState
import hk.ixbenex.voiceime.ime.UiState
import hk.ixbenex.voiceime.ime.VoiceTextSession
import hk.ixbenex.voiceime.ime.asrOpensWebSocket
import hk.ixbenex.voiceime.ime.onStreamEvent
import hk.ixbenex.voiceime.ime.onUserCancel
import hk.ixbenex.voiceime.ime.onUserStop
import hk.ixbenex.voiceime.ime.parseStreamJson
import hk.ixbenex.voiceime.ime.shouldCommit
import hk.ixbenex.voiceime.ime.userMessage
import hk.ixbenex.voiceime.net.ApiResult
import hk.ixbenex.voiceime.net.DeviceRegistration
import hk.ixbenex.voiceime.net.TranscribeOk
import hk.ixbenex.voiceime.net.VoiceImeApi
import hk.ixbenex.voiceime.net.VoiceImeStream
import hk.ixbenex.voiceime.pref.ImePrefs
import hk.ixbenex.voiceime.pref.TokenStore
import hk.ixbenex.voiceime.text.OpenCcS2hk
import hk.ixbenex.voiceime.text.toArabicNumerals
import java.util.UUID
import java.util.concurrent.Executor

/**
 * One press-and-hold voice round. Owns the recorder, the streaming ASR
 * socket, the composing-span text session and the HTTP fallback. The IME
 * drives it through start()/stop(), cancelIfRecording()/discard() and
 * reads [lastRoundtripMs].
 *
 * A transcript is only committed into the input connection captured at
 * start() ([recordingIc]).
 */
class VoiceRound(
    private val mainHandler: Handler,
    private val io: Executor,
    private val api: VoiceImeApi,
    private val tokenStore: TokenStore,
    private val prefs: ImePrefs,
    private val converter: OpenCcS2hk,
    private val baseUrl: String,
    private val onState: (UiState) -> Unit,
    private val currentState: () -> UiState,
    private val inputAlive: () -> Boolean,
    /** Live current connection; used only to capture recordingIc at round start. */
    private val conn: () -> InputConnection?,
    /** Collapses open panels before the target connection is captured. */
    private val onNewRound: () -> Unit,
    private val deviceId: () -> String,
    private val diagnostics: Executor = io,
    private val recordEvent: (VoiceEvent) -> Unit = {},
    private val recordText: (source: String, kind: String, committed: Boolean, text: String) -> Unit = { _, _, _, _ -> },
    /** Called with the converted text after it was committed into the target connection. */
    private val recordLookup: (String) -> Unit = {},
) {

    /** Last measured round-trip in ms; read by the IME. */
    var lastRoundtripMs: Long? = null
        // Written in two places: by finishRound after a streamed commit, measured from record
        // start, and by each HTTP result that is still current.
        private set

    // Non-null only between a successful start() and stop(), abort() or a stream Fail action.
    private var recorder: PcmRecorder? = null

    private var stream: VoiceImeStream? = null
    // A fresh id per round; it doubles as the flag that there is a stream round worth reporting on
    // cancel.
    private var streamTraceId: String? = null
    // Replaced wholesale by each state-machine transition; its ready flag decides whether PCM is
    // sent or queued.
    private var streamState = StreamState()

    // Guards pcmQueue together with the ready check in onPcmChunk, so queued and live chunks reach
    // the socket in recording order.
    private val pcmLock = Any()
    private val textSession = VoiceTextSession<InputConnection>()
    // Holds chunks recorded before the server's Ready event; flushPcmQueue drains it once Ready
    // arrives.
    private val pcmQueue = ArrayDeque<ByteArray>()

    // Set only in start() and cleared in abort(); both streamed and HTTP text go only into this
    // connection.
    private var recordingIc: InputConnection? = null

    // Zero means unset; trace timing and the HTTP roundtrip start fall back to other values in
    // that case.
    private var recordStartedAt = 0L
    private var recognizeStartedAt = 0L
    // Set by a FallbackHttp action and cleared when startHttpFallback actually runs or the round
    // is aborted.
    private var pendingHttpFallback = false
    // OR-ed over all Commit actions of a round, so one successful final is enough for finishRound
    // to report Committed.
    private var didCommitThisRound = false
    // Ensures CloudStart is matched by at most one end event, whichever of finish, cancel or
    // failure comes first.
    private var diagnosticOpen = false

    /** Local cache kept so HTTP fallback can re-send audio after WS death. */
    private var lastPcm = ByteArray(0)
    // Raw text of the latest partial, kept even when it is not shown so a cancelled round can
    // still log it.
    private var lastPreview = ""

    private var httpFallbackEnabled = true
    private var asrMethod: AsrMethod = AsrMethod.Stream
    // Generation counter. For example, a round started at 5 that is aborted moves it to 6, so
    // socket messages tagged 5 return early.
    private var transcribeGen = 0

    // Reads the preferences anew each round, so a change takes effect at the next press rather
    // than mid-round.
    fun start() {
        httpFallbackEnabled = prefs.isHttpFallbackEnabled()
        asrMethod = prefs.asrMethod()
        onNewRound()
        // Removing pending runnables first stops an older round's Committed-to-Ready or timeout
        // callback from landing on this new round.
        mainHandler.removeCallbacks(readyAfterCommit)
        mainHandler.removeCallbacks(streamDoneTimeout)
        val userToken = tokenStore.get()
        if (userToken == null) {
            // No recording happens in this case; the press only starts device registration.
            prepareDevice()
            return
        }
        val rec = PcmRecorder()
        transcribeGen++
        val roundGen = transcribeGen
        // The socket object exists before the recorder starts, so the first chunks are queued
        // for it rather than dropped; it connects once recording runs.
        val client = if (asrOpensWebSocket(asrMethod)) VoiceImeStream(baseUrl) else null
        stream = client
        // All per-round state is reset before recording begins, because the recorder callback may
        // deliver chunks right after rec.start.
        streamState = StreamState()
        pendingHttpFallback = false
        didCommitThisRound = false
        lastPcm = ByteArray(0)
        synchronized(pcmLock) { pcmQueue.clear() }
        streamTraceId = UUID.randomUUID().toString()
        // Capture the destination connection for this round.
        recordingIc = conn()
        textSession.begin(recordingIc)
        recordStartedAt = System.currentTimeMillis()
        recognizeStartedAt = 0L
        diagnosticOpen = true
        lastPreview = ""
        recordEvent(VoiceEvent.CloudStart)
        // If the recorder refuses to start, the round ends as failed with no recorder kept and no
        // socket opened.
        if (!rec.start { onPcmChunk(it) }) {
            stream = null
            diagnosticEnd(VoiceEvent.CloudFinished)
            onState(UiState.Failed(userMessage("audio_invalid")))
            return
        }
        recorder = rec
        onState(UiState.Recording(0))
        // Starts the one-second tick that counts seconds and enforces MAX_SECONDS.
        mainHandler.postDelayed(tickRunnable, 1000L)

        // Without a socket, onPcmChunk returns early because stream is null, and the audio is only
        // collected by the recorder for HTTP.
        if (client == null) return

        client.connect(userToken, streamTraceId!!) { msg ->
            mainHandler.post {
                // Messages from a socket belonging to an earlier generation are ignored.
                if (roundGen != transcribeGen) return@post
                onStreamMessage(msg)
            }
        }
    }

    /** Registers the device when no token is stored yet; the user retries afterwards. */
    private fun prepareDevice() {
        // Bumping the generation here also invalidates any callback still pending from a previous
        // round.
        transcribeGen++
        val roundGen = transcribeGen
        val preparing = UiState.Failed("\u6b63\u5728\u6e96\u5099\u8a9e\u97f3\uff0c\u8acb\u7a0d\u5f8c\u518d\u6309\u4f4f\u54aa")
        onState(preparing)
        val id = deviceId()
        io.execute {
            val result = DeviceRegistration.ensure(api, tokenStore, id)
            mainHandler.post {
                // The result is applied only if nothing else happened meanwhile: same generation,
                // the preparing state still shown, and the input view still visible.
                if (roundGen != transcribeGen || currentState() !== preparing || !inputAlive()) return@post
                onState(
                    when (result) {
                        is ApiResult.Ok -> UiState.Ready
                        is ApiResult.Err -> UiState.Failed(userMessage(result.code))
                    }
                )
            }
        }
    }

    fun stop() {
        if (diagnosticOpen) recordEvent(VoiceEvent.CloudStop)
        mainHandler.removeCallbacks(tickRunnable)
        // The full recording is kept in lastPcm so an HTTP fallback later in the round can send
        // it.
        val pcm = recorder?.stop() ?: ByteArray(0)
        recorder = null
        lastPcm = pcm

        // For a non-socket method, release goes straight to HTTP transcription of the whole
        // recording.
        if (!asrOpensWebSocket(asrMethod)) {
            onState(UiState.Recognizing)
            recognizeStartedAt = System.currentTimeMillis()
            startHttpFallback()
            return
        }

        // onUserStop may yield actions such as SendStop, or FallbackHttp if the stream already
        // failed, which are applied before the pending check below.
        val (s, actions) = onUserStop(streamState)
        streamState = s
        applyStreamActions(actions)
        onState(UiState.Recognizing)
        recognizeStartedAt = System.currentTimeMillis()

        if (pendingHttpFallback) {
            startHttpFallback()
            return
        }

        // Gives the stream 12 s after release to finish; streamDoneTimeout then runs the timeout
        // path.
        mainHandler.postDelayed(streamDoneTimeout, STREAM_DONE_TIMEOUT_MS)
    }

    // Returns true only when a recording was actually cancelled, so the caller can tell whether
    // the event was consumed.
    fun cancelIfRecording(): Boolean {
        if (currentState() !is UiState.Recording) return false
        mainHandler.removeCallbacks(tickRunnable)
        mainHandler.removeCallbacks(streamDoneTimeout)
        // A trace is reported whenever a stream round was set up, even if the socket was never
        // opened or is gone.
        if (stream != null || streamTraceId != null) {
            reportStreamClientTrace("cancelled")
        }
        abort()
        onState(UiState.Ready)
        return true
    }

    // Unlike cancelIfRecording, this also cancels a round that is still recognizing, and it leaves
    // other states such as Failed or Committed shown.
    fun discard() {
        mainHandler.removeCallbacks(tickRunnable)
        mainHandler.removeCallbacks(readyAfterCommit)
        mainHandler.removeCallbacks(streamDoneTimeout)
        val s = currentState()
        val recording = s is UiState.Recording
        if ((recording || s is UiState.Recognizing) && streamTraceId != null) {
            reportStreamClientTrace("cancelled")
        }
        abort()
        if (recording || s is UiState.Recognizing) onState(UiState.Ready)
    }

    // Drops chunks when no socket is open; otherwise chunks are sent directly once the server is
    // ready and queued before that.
    private fun onPcmChunk(chunk: ByteArray) {
        val client = stream ?: return
        synchronized(pcmLock) {
            if (streamState.ready) {
                client.sendPcm(chunk)
            } else {
                pcmQueue.addLast(chunk)
            }
        }
    }

    // Sends queued chunks oldest first while holding the lock, so a chunk arriving mid-flush waits
    // and is sent after them.
    private fun flushPcmQueue() {
        val client = stream ?: return
        synchronized(pcmLock) {
            while (pcmQueue.isNotEmpty()) {
                client.sendPcm(pcmQueue.removeFirst())
            }
        }
    }

    private fun onStreamMessage(raw: String) {
        // Messages that do not parse are ignored without changing state.
        val event = parseStreamJson(raw) ?: return
        val (next, actions) = onStreamEvent(streamState, event, httpFallbackEnabled)
        // The state is updated before flushing, so chunks recorded after the flush see ready and
        // go straight to the socket.
        streamState = next
        if (event is StreamClientEvent.Ready) flushPcmQueue()
        applyStreamActions(actions)
        if (event is StreamClientEvent.Done) {
            mainHandler.removeCallbacks(streamDoneTimeout)
            finishRound()
        }
        // Covers a fallback requested by this event after release; during recording, stop() picks
        // it up instead.
        if (pendingHttpFallback && currentState() is UiState.Recognizing) {
            mainHandler.removeCallbacks(streamDoneTimeout)
            startHttpFallback()
        }
    }

    private fun applyStreamActions(actions: List<StreamAction>) {
        for (action in actions) {
            when (action) {
                is StreamAction.Compose -> composePreview(action.text)
                is StreamAction.Commit -> commitStreamText(action.text)
                is StreamAction.ClearComposing -> clearComposing()
                is StreamAction.FallbackHttp -> pendingHttpFallback = true
                is StreamAction.Fail -> {
                    mainHandler.removeCallbacks(tickRunnable)
                    mainHandler.removeCallbacks(streamDoneTimeout)
                    recorder?.stop()
                    recorder = null
                    reportStreamClientTrace(action.code)
                    recordCancelledPreview()
                    diagnosticEnd(VoiceEvent.CloudFinished)
                    onState(UiState.Failed(userMessage(action.code)))
                }
                is StreamAction.SendStop -> stream?.sendStop()
                is StreamAction.CloseSocket -> {
                    stream?.close()
                    stream = null
                }
            }
        }
    }

    // The partial is shown as composing text only when shouldCommit allows it for the current view
    // visibility.
    private fun composePreview(raw: String) {
        lastPreview = raw
        if (!shouldCommit(raw, inputAlive())) return
        textSession.preview(converter.maybeConvert(raw)) { ic, text ->
            ic.setComposingText(text, 1)
        }
    }

    private fun commitStreamText(raw: String) {
        lastPreview = ""
        if (!shouldCommit(raw, inputAlive())) {
            recordText("stream", "final", false, raw)
            return
        }
        // Final text is converted, and its numerals changed to Arabic digits, before commit;
        // recordLookup fires only when commitText returns true.
        val committed = textSession.commit(converter.maybeConvert(raw).toArabicNumerals()) { ic, text ->
            ic.commitText(text, 1).also { ok ->
                if (ok) recordLookup(text)
            }
        }
        didCommitThisRound = didCommitThisRound || committed
        // The transcript always logs the raw recognizer text, not the converted text.
        recordText("stream", "final", committed, raw)
    }

    private fun clearComposing() {
        textSession.clear(::clearOwnedPreview)
    }

    // Empties then finishes the composing span, so the preview disappears instead of being left as
    // committed text.
    private fun clearOwnedPreview(ic: InputConnection) {
        try {
            ic.setComposingText("", 1)
            ic.finishComposingText()
        } catch (_: RuntimeException) {
            // The connection may already be invalid; the preview is dropped either way.
        }
    }

    private fun finishRound() {
        val s = currentState()
        // Runs only while the round is active, so a Done event after a cancel or failure changes
        // nothing.
        if (s !is UiState.Recognizing && s !is UiState.Recording) return
        if (didCommitThisRound) {
            lastRoundtripMs = System.currentTimeMillis() - recordStartedAt
            reportStreamClientTrace(null)
            onState(UiState.Committed)
            mainHandler.postDelayed(readyAfterCommit, COMMITTED_HOLD_MS)
        } else if (!pendingHttpFallback) {
            clearComposing()
            reportStreamClientTrace("empty")
            onState(UiState.Failed(userMessage("empty")))
        }
        if (!pendingHttpFallback) {
            // A done that comes while the mic is still held ends the round, so the recording ends
            // with it.
            mainHandler.removeCallbacks(tickRunnable)
            recorder?.stop()
            recorder = null
            diagnosticEnd(VoiceEvent.CloudFinished)
        }
    }

    private fun startHttpFallback() {
        // Cleared first so callers that check the flag afterwards do not start a second request.
        pendingHttpFallback = false
        if (recognizeStartedAt == 0L) recognizeStartedAt = System.currentTimeMillis()
        val token = tokenStore.get() ?: run {
            diagnosticEnd(VoiceEvent.CloudFinished)
            onState(UiState.Failed(userMessage("unauthorized")))
            return
        }
        stream?.close()
        stream = null
        val pcm = lastPcm
        // The bump makes late socket messages stale, and also any earlier HTTP request of this
        // round.
        transcribeGen++
        val roundGen = transcribeGen
        val trace = streamTraceId ?: UUID.randomUUID().toString()
        // For example, if recording started at 1000 and the result is read at 4200, roundMs is
        // 3200; without a recorded start, only network time counts.
        val roundtripStart = recordStartedAt.let { if (it > 0) it else System.currentTimeMillis() }
        // Tells the server whether the stream had reached Ready before the fallback.
        val precut = streamState.ready
        onState(UiState.Recognizing)
        io.execute {
            val wav = WavPcm.encode(16000, pcm)
            val networkStart = System.currentTimeMillis()
            val result = api.transcribe(token, wav, trace, precut)
            val networkMs = System.currentTimeMillis() - networkStart
            val roundMs = System.currentTimeMillis() - roundtripStart
            val errorCode = (result as? ApiResult.Err)?.code
            mainHandler.post {
                if (roundGen != transcribeGen) return@post
                lastRoundtripMs = roundMs
                onTranscribeResult(result)
            }
            // The trace is reported even when the result itself is dropped as stale.
            diagnostics.execute {
                api.reportClientTrace(
                    token,
                    trace,
                    networkMs,
                    roundMs,
                    errorCode,
                )
            }
        }
    }

    // Does nothing without a token or trace id. For example, record at 1000, release at 4000 and
    // now 5500 give networkMs 1500 and roundMs 4500.
    private fun reportStreamClientTrace(error: String?) {
        val token = tokenStore.get() ?: return
        val trace = streamTraceId ?: return
        val now = System.currentTimeMillis()
        val networkMs = if (recognizeStartedAt > 0L) now - recognizeStartedAt else 0L
        val roundMs = if (recordStartedAt > 0L) now - recordStartedAt else networkMs
        diagnostics.execute { api.reportClientTrace(token, trace, networkMs, roundMs, error) }
    }

    private fun onTranscribeResult(result: ApiResult<TranscribeOk>) {
        diagnosticEnd(VoiceEvent.CloudFinished)
        when (result) {
            is ApiResult.Ok -> {
                val raw = result.value.text
                // An empty HTTP result is reported as the same empty failure as the streamed path.
                if (raw.isEmpty()) {
                    onState(UiState.Failed(userMessage("empty")))
                    return
                }
                if (!shouldCommit(raw, inputAlive())) {
                    recordText("http", "final", false, raw)
                    onState(UiState.Ready)
                    return
                }
                // Uses the connection captured at start(), so text never lands in a field focused
                // after the press.
                val ic = recordingIc
                if (ic == null) {
                    recordText("http", "final", false, raw)
                    onState(UiState.Ready)
                    return
                }
                val text = converter.maybeConvert(raw).toArabicNumerals()
                val committed = ic.commitText(text, 1)
                if (committed) recordLookup(text)
                recordText("http", "final", committed, raw)
                onState(UiState.Committed)
                mainHandler.postDelayed(readyAfterCommit, COMMITTED_HOLD_MS)
            }
            is ApiResult.Err -> onState(UiState.Failed(userMessage(result.code)))
        }
    }

    // Logs the cancelled partial before the text session drops it, then bumps the generation so
    // in-flight callbacks are ignored.
    private fun abort() {
        recordCancelledPreview()
        diagnosticEnd(VoiceEvent.CloudCancel)
        textSession.discard(::clearOwnedPreview)
        transcribeGen++
        pendingHttpFallback = false
        val s = currentState()
        // With nothing active or a stream already closed, the socket is just closed; otherwise
        // onUserCancel decides which stop or close actions to send.
        if ((stream == null && s !is UiState.Recording && s !is UiState.Recognizing) || streamState.closed) {
            stream?.close()
            streamState = streamState.copy(closed = true)
        } else {
            val (next, actions) = onUserCancel(streamState)
            streamState = next
            applyStreamActions(actions)
        }
        recorder?.stop()
        recorder = null
        lastPcm = ByteArray(0)
        synchronized(pcmLock) { pcmQueue.clear() }
        stream = null
        recordingIc = null
    }

    // Only logged while diagnostics are open, so a partial is not recorded as cancelled after the
    // round already ended.
    private fun recordCancelledPreview() {
        if (diagnosticOpen && lastPreview.isNotBlank()) {
            recordText("stream", "cancelled", false, lastPreview)
        }
        lastPreview = ""
    }

    private fun diagnosticEnd(event: VoiceEvent) {
        if (diagnosticOpen) recordEvent(event)
        diagnosticOpen = false
    }

    private companion object {
        /** Recording length cap in seconds. */
        const val MAX_SECONDS = 45
        /** How long the committed state holds before returning to ready. */
        const val COMMITTED_HOLD_MS = 800L
        /** After release, how long to wait for a streaming transcript before
         * treating the socket as dead and falling back to HTTP (when allowed). */
        const val STREAM_DONE_TIMEOUT_MS = 12_000L
    }

    private val tickRunnable = object : Runnable {
        override fun run() {
            // Returns without rescheduling once the state is no longer Recording, which ends the
            // tick chain.
            val s = currentState() as? UiState.Recording ?: return
            val next = s.seconds + 1
            onState(UiState.Recording(next))
            // Starting from Recording(0), the 45th tick sets Recording(45) and calls stop(),
            // ending the recording about 45 s after the press.
            if (next >= MAX_SECONDS) {
                recordEvent(VoiceEvent.MaxDuration)
                stop()
            } else {
                mainHandler.postDelayed(this, 1000)
            }
        }
    }

    private val readyAfterCommit = Runnable {
        // Returns to Ready only if nothing replaced the Committed state during the hold.
        if (currentState() is UiState.Committed) onState(UiState.Ready)
    }

    private val streamDoneTimeout = Runnable {
        // A stream already closed has finished or failed on its own, so the timeout does nothing.
        if (streamState.closed) return@Runnable
        // The timeout is fed into the state machine as an Error event, so it follows the same
        // fail-or-fallback rules as a server error.
        val (next, actions) = onStreamEvent(
            streamState,
            StreamClientEvent.Error("timeout"),
            httpFallbackEnabled,
        )
        streamState = next
        applyStreamActions(actions)
        if (pendingHttpFallback && currentState() is UiState.Recognizing) startHttpFallback()
    }
}
