/*
 * Immutable capture state: current phase plus latest trimmed partial text.
 */
package hk.ixbenex.voiceime.ime

data class GoogleCapture(val phase: GoogleCapturePhase = GoogleCapturePhase.Idle, val partial: String = "")

/*
 * Drives one Google dictation as a pure state machine. Start enters Listening, a stop request
 * moves to Tail and the elapsed tail moves to WaitingFinal. Finish returns to Idle with the chosen
 * text, and each step hands back the new state plus an action.
 */

fun startGoogleCapture() = GoogleCapture(GoogleCapturePhase.Listening)

fun googleCapturePartial(state: GoogleCapture, raw: String) =
    if (state.phase == GoogleCapturePhase.Idle || raw.isBlank()) state
    else state.copy(partial = raw.trim())

/**
 * Stop requests during Tail or WaitingFinal are ignored, so the tail never restarts.
 */
fun requestGoogleCaptureStop(state: GoogleCapture): Pair<GoogleCapture, GoogleStopAction> = when (state.phase) {
    GoogleCapturePhase.Listening -> state.copy(phase = GoogleCapturePhase.Tail) to GoogleStopAction.WaitForTail
    GoogleCapturePhase.Idle -> state to GoogleStopAction.Finish
    else -> state to GoogleStopAction.Ignore
}

fun onGoogleCaptureTailElapsed(state: GoogleCapture): Pair<GoogleCapture, GoogleStopAction> =
    if (state.phase == GoogleCapturePhase.Tail) {
        state.copy(phase = GoogleCapturePhase.WaitingFinal) to GoogleStopAction.StopListening
    } else state to GoogleStopAction.Ignore

fun finishGoogleCapture(state: GoogleCapture, final: String?): Pair<GoogleCapture, String?> {
    if (state.phase == GoogleCapturePhase.Idle) return state to null
    // A non-blank final wins; otherwise the last partial is used, or null if both are empty.
    val result = final?.trim()?.takeIf(String::isNotEmpty)
        ?: state.partial.takeIf(String::isNotEmpty)
    return GoogleCapture() to result
}

const val GOOGLE_CAPTURE_TAIL_MS = 350L
