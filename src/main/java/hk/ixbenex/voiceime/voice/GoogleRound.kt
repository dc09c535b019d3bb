/*
 * Runs one push-to-talk speech round on the platform SpeechRecognizer and writes what it hears
 * into the current editor. start() builds a recognizer, preferring a specific service component
 * and falling back to the default one, then starts listening and a one-second tick. Recognizer
 * callbacks move the shared capture value through the phases given by the imported Google helpers:
 * partial results become editor previews, and final or segment results are converted and
 * committed. Every exit path, whether stop, error, timeout or cancel, goes through finishRound or
 * abortInternal. Both of these clear pending handler callbacks and destroy the recognizer. A
 * generation counter makes callbacks from an abandoned listener do nothing.
 */
package hk.ixbenex.voiceime.voice

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.inputmethod.InputConnection
import hk.ixbenex.voiceime.ime.GoogleCapture
import hk.ixbenex.voiceime.ime.GoogleCapturePhase
import hk.ixbenex.voiceime.ime.GoogleRetryState
import hk.ixbenex.voiceime.ime.GoogleSegments
import hk.ixbenex.voiceime.ime.GoogleSpeechFallback
import hk.ixbenex.voiceime.ime.GoogleStopAction
import hk.ixbenex.voiceime.ime.UiState
import hk.ixbenex.voiceime.ime.finishGoogleCapture
import hk.ixbenex.voiceime.ime.finishGoogleSegment
import hk.ixbenex.voiceime.ime.googleCapturePartial
import hk.ixbenex.voiceime.ime.googleRetrySucceeded
import hk.ixbenex.voiceime.ime.googleRoundEnd
import hk.ixbenex.voiceime.ime.googleSegmentedEarlyEnd
import hk.ixbenex.voiceime.ime.googleSegmentedMinimumMs
import hk.ixbenex.voiceime.ime.googleSegmentedReachedLimit
import hk.ixbenex.voiceime.ime.googleSpeechBestText
import hk.ixbenex.voiceime.ime.googleSpeechErrorCode
import hk.ixbenex.voiceime.ime.googleSpeechFallback
import hk.ixbenex.voiceime.ime.googleSpeechLanguages
import hk.ixbenex.voiceime.ime.googleSpeechPreferredPackage
import hk.ixbenex.voiceime.ime.nextGoogleRetry
import hk.ixbenex.voiceime.ime.onGoogleCaptureTailElapsed
import hk.ixbenex.voiceime.ime.requestGoogleCaptureStop
import hk.ixbenex.voiceime.ime.shouldCommit
import hk.ixbenex.voiceime.ime.startGoogleCapture
import hk.ixbenex.voiceime.ime.userMessage
import hk.ixbenex.voiceime.text.OpenCcS2hk
import hk.ixbenex.voiceime.text.toArabicNumerals

/**
 * Owns one recognizer at a time and reports progress only through the onState and currentState
 * callbacks. Every method here touches unsynchronised fields and posts to mainHandler, so all of
 * them are expected to run on that handler's thread.
 */
class GoogleRound(
    private val context: Context,
    private val mainHandler: Handler,
    private val converter: OpenCcS2hk,
    private val onState: (UiState) -> Unit,
    private val currentState: () -> UiState,
    private val inputAlive: () -> Boolean,
    private val conn: () -> InputConnection?,
    private val onNewRound: () -> Unit,
    private val recordLookup: (String) -> Unit = {}
) {
    private var recognizer: SpeechRecognizer? = null
    // True from start() until the user stops or the round ends. Listener callbacks and delayed
    // restarts check it before they act, so a late callback can't reopen a round that has closed.
    private var wantListen = false
    // Decided once per round in start(). It chooses between segmented handling, where one session
    // yields many segments, and a plain restart after each final result.
    private var segmentedRequested = false
    private var roundStartedAt = 0L
    private var languageIndex = 0
    // Together with triedDefault, this tells googleSpeechFallback whether switching to the default
    // recognizer is still an option after an error.
    private var usedExplicitComponent = false
    private var triedDefault = false
    // Raised by every startListening and abortInternal. Listeners and posted restarts capture the
    // value and stop at once if it has moved on.
    private var gen = 0
    private var didCommitThisRound = false
    private var capture = GoogleCapture()
    private val editor = GoogleEditorTarget()
    private var retryState = GoogleRetryState()
    // Held so that cancelRetry can remove the delayed restart before it runs.
    private var retryPending: Runnable? = null
    // Keeps the segment texts committed during one listen. These let onResults work out the
    // terminal text of a segmented session. They are cleared on every new listen.
    private val segments = GoogleSegments()

    // Adds one second to the Recording state and re-posts itself. On the tick that reaches
    // MAX_SECONDS, 45, it calls stop() instead of re-posting. If the state is no longer Recording,
    // the chain simply ends.
    private val tickRunnable = object : Runnable {
        override fun run() {
            val recording = currentState() as? UiState.Recording ?: return
            val next = recording.seconds + 1
            onState(recording.copy(seconds = next))
            if (next >= MAX_SECONDS) {
                diagnostic(VoiceEvent.MaxDuration)
                stop()
            } else {
                mainHandler.postDelayed(this, 1000)
            }
        }
    }

    // Posted after a Committed state so that the state returns to Ready after COMMITTED_HOLD_MS.
    // It changes nothing if another state has replaced Committed in the meantime.
    private val readyAfterCommit = Runnable {
        if (currentState() is UiState.Committed) onState(UiState.Ready)
    }

    // Ends the round with nothing committed from a final result if stopListening produced no
    // result within RESULT_TIMEOUT_MS. The phase check makes it a no-op once a result or error has
    // already moved the capture on.
    private val resultTimeout = Runnable {
        if (capture.phase != GoogleCapturePhase.WaitingFinal) return@Runnable
        completeCapture(null)
        finishRound("timeout")
    }

    // Runs 350 ms after stop() asked for a tail. The timeout is armed before stopListening so a
    // hung recognizer still ends the round. If stopListening throws, the round ends right away as
    // unavailable.
    private val stopAfterTail = Runnable {
        val (next, action) = onGoogleCaptureTailElapsed(capture)
        capture = next
        if (action != GoogleStopAction.StopListening) return@Runnable
        mainHandler.postDelayed(resultTimeout, RESULT_TIMEOUT_MS)
        try {
            recognizer?.stopListening()
        } catch (_: RuntimeException) {
            completeCapture(null)
            finishRound("google_unavailable")
        }
    }

    // Resets everything from any previous round first: pending callbacks are removed and
    // abortInternal runs. This makes start safe to call again while a round is live. If no
    // recognizer can be built, the UI shows Failed and no round state is changed.
    fun start() {
        onNewRound()
        mainHandler.removeCallbacks(readyAfterCommit)
        mainHandler.removeCallbacks(resultTimeout)
        mainHandler.removeCallbacks(tickRunnable)
        abortInternal()
        segmentedRequested = googleSegmentedMinimumMs(Build.VERSION.SDK_INT) != null
        roundStartedAt = SystemClock.elapsedRealtime()
        languageIndex = 0
        triedDefault = false
        val created = createRecognizer() ?: run {
            onState(UiState.Failed(userMessage("google_unavailable")))
            return
        }
        didCommitThisRound = false
        retryState = GoogleRetryState()
        editor.begin(conn())
        usedExplicitComponent = created.explicit
        // A recognizer that was created as the default leaves no default fallback to try, so
        // triedDefault starts true in that case.
        triedDefault = !created.explicit
        recognizer = created.recognizer
        wantListen = true
        diagnostic(VoiceEvent.GoogleStart, if (segmentedRequested) 1 else 0)
        onState(UiState.Recording(0))
        mainHandler.postDelayed(tickRunnable, 1000)
        startListening()
    }

    // A second stop, or a stop after the round ended, returns at the first line. Otherwise
    // requestGoogleCaptureStop decides the next step: wait 350 ms for trailing speech, finish at
    // once, or do nothing and let a pending result arrive.
    fun stop() {
        if (!wantListen) return
        wantListen = false
        cancelRetry()
        diagnostic(VoiceEvent.GoogleStop)
        mainHandler.removeCallbacks(tickRunnable)
        onState(UiState.Recognizing)
        val (next, action) = requestGoogleCaptureStop(capture)
        capture = next
        when (action) {
            GoogleStopAction.WaitForTail -> mainHandler.postDelayed(stopAfterTail, 350L)
            GoogleStopAction.Finish -> finishRound()
            else -> Unit
        }
    }

    // Returns whether a recording was cancelled, so the caller can tell if it used the event. A
    // round already in Recognizing is not touched.
    fun cancelIfRecording(): Boolean {
        if (currentState() !is UiState.Recording) return false
        abortInternal()
        onState(UiState.Ready)
        return true
    }

    // Always tears the round down. The UI returns to Ready only when it was showing recording or
    // recognizing, so a Committed or Failed message stays visible.
    fun discard() {
        val state = currentState()
        abortInternal()
        if (state is UiState.Recording || state is UiState.Recognizing) {
            onState(UiState.Ready)
        }
    }

    // Only while a round is live does it hand the new connection to the editor target. The result
    // comes from editor.rebind.
    fun rebindSameEditor(ic: InputConnection?): Boolean {
        return (wantListen || currentState() is UiState.Recognizing) && editor.rebind(ic)
    }

    // Returns false when nextGoogleRetry gives no retry or the UI is not recording. In that case
    // the caller goes on to the fallback handling. On success the UI shows reconnecting, and
    // listening restarts after retry.delayMs unless the generation changed or the user stopped
    // first.
    private fun retryAfterError(error: Int): Boolean {
        val retry = nextGoogleRetry(retryState, error, wantListen) ?: return false
        retryState = retry.state
        completeCapture(null)
        cancelRetry()
        diagnostic(VoiceEvent.GoogleRetry, error, retryState.total)
        val recording = currentState() as? UiState.Recording ?: return false
        onState(recording.copy(reconnecting = true))
        val expectedGen = gen
        val pending = Runnable {
            retryPending = null
            if (gen == expectedGen && wantListen) startListening()
        }
        retryPending = pending
        mainHandler.postDelayed(pending, retry.delayMs)
        return true
    }

    private fun cancelRetry() {
        retryPending?.let(mainHandler::removeCallbacks)
        retryPending = null
    }

    // Posting defers the restart until after the current recognizer callback has returned. The
    // generation check drops it if the round was aborted or restarted before the post runs.
    private fun listenAgain() {
        val expectedGen = gen
        mainHandler.post {
            if (gen == expectedGen && wantListen) startListening()
        }
    }

    // Each call starts a fresh capture and a new generation, and attaches a listener bound to that
    // generation. Callbacks from the previous listen on the same recognizer are therefore ignored.
    private fun startListening() {
        if (!wantListen) return
        val rec = recognizer ?: return
        capture = startGoogleCapture()
        segments.clear()
        val expectedGen = ++gen
        try {
            rec.setRecognitionListener(listenerFor(expectedGen))
            rec.startListening(listenIntent())
        } catch (_: RuntimeException) {
            discardCapture()
            finishRound("google_unavailable")
        }
    }

    // The one normal end of a round. wantListen is cleared first so no restart path can fire
    // afterwards. googleRoundEnd picks the final UI state from the failure code and whether
    // anything was committed. A "google_session_ended" failure is logged with code 1.
    private fun finishRound(failureCode: String? = null) {
        wantListen = false
        cancelRetry()
        mainHandler.removeCallbacks(tickRunnable)
        mainHandler.removeCallbacks(stopAfterTail)
        mainHandler.removeCallbacks(resultTimeout)
        destroyRecognizer()
        diagnostic(
            VoiceEvent.GoogleFinished,
            if (failureCode == "google_session_ended") 1 else 0
        )
        val next = googleRoundEnd(failureCode, didCommitThisRound)
        onState(next)
        if (next is UiState.Committed) mainHandler.postDelayed(readyAfterCommit, COMMITTED_HOLD_MS)
    }

    // Returns null, meaning a normal end, when the user already stopped or the round reached the
    // segmented time limit. Otherwise the recognizer closed the session on its own and the failure
    // is "google_session_ended".
    private fun segmentedEndFailure(): String? {
        if (!wantListen) return null
        if (googleSegmentedReachedLimit(roundStartedAt, SystemClock.elapsedRealtime())) {
            diagnostic(VoiceEvent.MaxDuration)
            return null
        }
        return "google_session_ended"
    }

    // finishGoogleCapture decides which text, if any, to commit from the capture and the final
    // text. When no text results, the editor preview is cleared. The diagnostic labels the text
    // "partial" whenever no nonblank final text was supplied.
    private fun completeCapture(finalText: String?) {
        mainHandler.removeCallbacks(stopAfterTail)
        mainHandler.removeCallbacks(resultTimeout)
        val (next, text) = finishGoogleCapture(capture, finalText)
        capture = next
        if (text != null) {
            val committed = commitText(text)
            VoiceDiagnostics.recordText(
                context,
                "google",
                if (finalText.isNullOrBlank()) "partial" else "final",
                committed,
                text
            )
        } else {
            editor.clear()
        }
    }

    // Drops the current capture without committing it. It is used before a restart or fallback so
    // that the next listen begins empty.
    private fun discardCapture() {
        VoiceDiagnostics.recordText(context, "google", "cancelled", false, capture.partial)
        capture = GoogleCapture()
        segments.clear()
        editor.clear()
    }

    // A preview gets only the script conversion. Arabic numeral conversion happens at commit time
    // only.
    private fun composePreview(raw: String) {
        if (!shouldCommit(raw, inputAlive())) return
        editor.preview(converter.maybeConvert(raw))
    }

    // didCommitThisRound only ever turns on, so a later failed commit cannot hide an earlier
    // success when googleRoundEnd picks the end state.
    private fun commitText(raw: String): Boolean {
        if (!shouldCommit(raw, inputAlive())) return false
        val converted = toArabicNumerals(converter.maybeConvert(raw))
        val committed = editor.commit(converted)
        if (committed) recordLookup(converted)
        didCommitThisRound = didCommitThisRound || committed
        return committed
    }

    // Advancing gen invalidates every listener and every posted restart of this round. The cancel
    // diagnostic is recorded only when something was actually active.
    private fun abortInternal() {
        VoiceDiagnostics.recordText(context, "google", "cancelled", false, capture.partial)
        if (wantListen || capture.phase != GoogleCapturePhase.Idle) diagnostic(VoiceEvent.GoogleCancel)
        gen++
        wantListen = false
        roundStartedAt = 0L
        cancelRetry()
        capture = GoogleCapture()
        mainHandler.removeCallbacks(tickRunnable)
        mainHandler.removeCallbacks(stopAfterTail)
        mainHandler.removeCallbacks(resultTimeout)
        mainHandler.removeCallbacks(readyAfterCommit)
        editor.discard()
        destroyRecognizer()
        didCommitThisRound = false
    }

    // recognizer is set to null before teardown, so re-entrant calls see nothing to destroy. The
    // ignoring listener goes in first so that events fired by cancel or destroy reach no round
    // logic. Each step has its own try, so one failing call doesn't skip the rest.
    private fun destroyRecognizer() {
        editor.clear()
        val rec = recognizer ?: return
        recognizer = null
        try {
            rec.setRecognitionListener(ignoreListener)
        } catch (_: RuntimeException) {
        }
        try {
            rec.cancel()
        } catch (_: RuntimeException) {
        }
        try {
            rec.destroy()
        } catch (_: RuntimeException) {
        }
    }

    // Tries the preferred service component first and marks it explicit. Otherwise it creates the
    // default recognizer, but only when the platform reports recognition as available. It returns
    // null when neither can be built.
    private fun createRecognizer(): CreatedRecognizer? {
        queryGoogleComponent()?.let { component ->
            val rec = try {
                SpeechRecognizer.createSpeechRecognizer(context, component)
            } catch (_: RuntimeException) {
                null
            }
            if (rec != null) return CreatedRecognizer(rec, explicit = true)
        }
        if (!SpeechRecognizer.isRecognitionAvailable(context)) return null
        val rec = try {
            SpeechRecognizer.createSpeechRecognizer(context)
        } catch (_: RuntimeException) {
            null
        } ?: return null
        return CreatedRecognizer(rec, explicit = false)
    }

    // Lists the installed recognition services and lets googleSpeechPreferredPackage choose a
    // package. It returns the first service in that package, or null if the query fails, finds
    // nothing, or no package is preferred.
    private fun queryGoogleComponent(): ComponentName? {
        val services = try {
            context.packageManager.queryIntentServices(
                Intent(RecognitionService.SERVICE_INTERFACE),
                0
            )
        } catch (_: RuntimeException) {
            emptyList()
        }
        if (services.isEmpty()) return null
        val packages = services.map { it.serviceInfo.packageName }
        val preferred = googleSpeechPreferredPackage(packages) ?: return null
        val service = services.firstOrNull { it.serviceInfo.packageName == preferred }?.serviceInfo
            ?: return null
        return ComponentName(service.packageName, service.name)
    }

    // If creation fails, finishRound clears wantListen, so the listenAgain that follows in onError
    // does nothing.
    private fun switchToDefaultRecognizer() {
        destroyRecognizer()
        val rec = try {
            SpeechRecognizer.createSpeechRecognizer(context)
        } catch (_: RuntimeException) {
            null
        }
        if (rec == null) {
            finishRound("google_unavailable")
            return
        }
        recognizer = rec
    }

    private fun listenIntent(): Intent {
        // The index is clamped, so an index past the end uses the last language. With three
        // languages, an index of 5 becomes 2.
        val language =
            googleSpeechLanguages()[languageIndex.coerceIn(0, googleSpeechLanguages().lastIndex)]
        return Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
            )
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, language)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)
            // Segmented mode is requested only on API 33 and above. It asks for a session governed
            // by the minimum-length extra, set to 45 000 ms, the same length as MAX_SECONDS.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && segmentedRequested) {
                putExtra(
                    RecognizerIntent.EXTRA_SEGMENTED_SESSION,
                    RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS
                )
                putExtra(
                    RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS,
                    45_000
                )
            }
        }
    }

    private fun listenerFor(callbackGen: Int) = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {
            if (gen != callbackGen || !wantListen) return
            diagnostic(
                VoiceEvent.GoogleReady,
                if (segmentedRequested) 1 else 0
            )
            val recording = currentState() as? UiState.Recording ?: return
            // Clears the reconnecting flag that retryAfterError set, now that the recognizer is
            // ready again.
            if (recording.reconnecting) onState(recording.copy(reconnecting = false))
        }

        override fun onBeginningOfSpeech() = Unit
        override fun onRmsChanged(rmsdB: Float) = Unit
        override fun onBufferReceived(buffer: ByteArray?) = Unit

        override fun onEndOfSpeech() {
            if (gen == callbackGen) diagnostic(VoiceEvent.GoogleEnd)
        }

        override fun onError(error: Int) {
            // Errors from a stale listener, or ones arriving after the capture went Idle, are
            // ignored. The checks then run in order: segmented early end, user already stopped,
            // retry, and finally googleSpeechFallback's choice.
            if (gen != callbackGen || capture.phase == GoogleCapturePhase.Idle) return
            diagnostic(VoiceEvent.GoogleError, error)
            if (googleSegmentedEarlyEnd(segmentedRequested, wantListen, error)) {
                completeCapture(null)
                finishRound(segmentedEndFailure())
                return
            }
            if (!wantListen) {
                completeCapture(null)
                finishRound(googleSpeechErrorCode(error))
                return
            }
            if (retryAfterError(error)) return
            // Any tail or timeout still pending belongs to the listen that just failed, so it is
            // removed before the fallback runs.
            mainHandler.removeCallbacks(stopAfterTail)
            mainHandler.removeCallbacks(resultTimeout)
            when (googleSpeechFallback(
                error,
                wantListen,
                usedExplicitComponent,
                triedDefault,
                languageIndex + 1 < googleSpeechLanguages().size
            )) {
                GoogleSpeechFallback.RestartListen -> {
                    discardCapture()
                    listenAgain()
                }
                // Starts over on the default recognizer at the first language. The two flags are
                // updated so this fallback cannot be chosen a second time.
                GoogleSpeechFallback.DefaultRecognizer -> {
                    discardCapture()
                    triedDefault = true
                    usedExplicitComponent = false
                    languageIndex = 0
                    switchToDefaultRecognizer()
                    listenAgain()
                }
                GoogleSpeechFallback.NextLanguage -> {
                    discardCapture()
                    languageIndex += 1
                    listenAgain()
                }
                GoogleSpeechFallback.Fail -> {
                    completeCapture(null)
                    finishRound(googleSpeechErrorCode(error))
                }
            }
        }

        override fun onResults(results: Bundle?) {
            if (gen != callbackGen || capture.phase == GoogleCapturePhase.Idle) return
            diagnostic(VoiceEvent.GoogleFinal)
            val text = googleSpeechBestText(textsOf(results))
            // A nonempty result resets the retry budget through googleRetrySucceeded.
            if (!text.isNullOrEmpty()) retryState = googleRetrySucceeded(retryState)
            val terminal = if (segmentedRequested) segments.terminal(text) else text
            completeCapture(terminal)
            if (wantListen) {
                // In non-segmented mode, continuous dictation works by restarting a listen after
                // each final result until the user stops. In segmented mode, a final result ends
                // the round.
                if (segmentedRequested) finishRound(segmentedEndFailure()) else listenAgain()
            } else {
                finishRound()
            }
        }

        override fun onPartialResults(partialResults: Bundle?) {
            if (gen != callbackGen || capture.phase == GoogleCapturePhase.Idle) return
            // A partial with no best text is ignored, so the last preview stays in place.
            val text = googleSpeechBestText(textsOf(partialResults)) ?: return
            capture = googleCapturePartial(capture, text)
            composePreview(text)
        }

        override fun onSegmentResults(segmentResults: Bundle) {
            if (gen != callbackGen || !segmentedRequested ||
                capture.phase == GoogleCapturePhase.Idle
            ) return
            diagnostic(VoiceEvent.GoogleFinal, 1)
            val (next, coreText) = finishGoogleSegment(
                capture,
                googleSpeechBestText(textsOf(segmentResults))
            )
            capture = next
            // When finishGoogleSegment gives no core text, only the capture update is kept and
            // nothing is committed.
            val committedPart = coreText ?: return
            retryState = googleRetrySucceeded(retryState)
            segments.add(committedPart)
            val committed = commitText(committedPart)
            VoiceDiagnostics.recordText(
                context,
                "google",
                "final",
                committed,
                committedPart
            )
        }

        // The recognizer closed the segmented session. Any pending capture text is committed, then
        // segmentedEndFailure decides whether this counts as a failure.
        override fun onEndOfSegmentedSession() {
            if (gen != callbackGen || !segmentedRequested ||
                capture.phase == GoogleCapturePhase.Idle
            ) return
            diagnostic(VoiceEvent.GoogleEnd, 1)
            completeCapture(null)
            finishRound(segmentedEndFailure())
        }

        override fun onEvent(eventType: Int, params: Bundle?) = Unit
    }

    // Installed in destroyRecognizer so that callbacks from a recognizer being torn down are
    // swallowed.
    private val ignoreListener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) = Unit
        override fun onBeginningOfSpeech() = Unit
        override fun onRmsChanged(rmsdB: Float) = Unit
        override fun onBufferReceived(buffer: ByteArray?) = Unit
        override fun onEndOfSpeech() = Unit
        override fun onError(error: Int) = Unit
        override fun onResults(results: Bundle?) = Unit
        override fun onPartialResults(partialResults: Bundle?) = Unit
        override fun onEvent(eventType: Int, params: Bundle?) = Unit
    }

    private data class CreatedRecognizer(
        val recognizer: SpeechRecognizer,
        val explicit: Boolean
    )

    // Returns null when the bundle is null or has no recognition list.
    private fun textsOf(bundle: Bundle?): List<String>? =
        bundle?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)

    // code and attempt default to 0 for events that carry no value.
    private fun diagnostic(event: VoiceEvent, code: Int = 0, attempt: Int = 0) {
        VoiceDiagnostics.record(context, event, code, attempt)
    }

    private companion object {
        const val MAX_SECONDS = 45
        const val COMMITTED_HOLD_MS = 800L
        /**
         * The number of milliseconds stopAfterTail waits for a result after stopListening before
         * resultTimeout ends the round.
         */
        const val RESULT_TIMEOUT_MS = 8_000L
    }
}
