/*
 * Decides reconnects after Google recognizer errors and turns a finished round into a UI state.
 */
package hk.ixbenex.voiceime.ime

import android.speech.SpeechRecognizer

private val RetryableGoogleErrors = setOf(
    SpeechRecognizer.ERROR_RECOGNIZER_BUSY,
    SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
    SpeechRecognizer.ERROR_NETWORK,
    SpeechRecognizer.ERROR_AUDIO,
    SpeechRecognizer.ERROR_SERVER_DISCONNECTED,
)

fun nextGoogleRetry(state: GoogleRetryState, error: Int, wantListen: Boolean): GoogleRetry? {
    // Allows at most three retries in a row and six per round, and only for the listed error
    // codes.
    if (!wantListen || state.consecutive >= 3 || state.total >= 6 || error !in RetryableGoogleErrors) return null
    // Backoff doubles with the streak: 250, 500, then 1000 ms for consecutive 0, 1 and 2.
    return GoogleRetry(
        GoogleRetryState(state.consecutive + 1, state.total + 1),
        250L shl state.consecutive,
    )
}

/**
 * Resets only the streak; total keeps counting toward the round cap.
 */
fun googleRetrySucceeded(state: GoogleRetryState) =
    state.copy(consecutive = 0)

fun googleRoundEnd(failure: String?, didCommit: Boolean): UiState =
    if (failure != null && failure != "empty") {
        val message = userMessage(failure)
        UiState.Failed(if (didCommit) "語音中斷，已保留輸入 · $message" else message)
    } else if (didCommit) {
        UiState.Committed
    } else {
        UiState.Failed(userMessage("empty"))
    }
