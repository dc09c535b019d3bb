/*
 * A voice-input state: ready, recording with seconds and a reconnecting flag, recognizing,
 * committed, or failed with a message.
 */
package hk.ixbenex.voiceime.ime

/** Conversation state of the voice input UI. */
sealed class UiState {
    data object Ready : UiState()
    data class Recording(val seconds: Int, val reconnecting: Boolean = false) : UiState()
    data object Recognizing : UiState()
    data object Committed : UiState()
    data class Failed(val message: String) : UiState()
}
