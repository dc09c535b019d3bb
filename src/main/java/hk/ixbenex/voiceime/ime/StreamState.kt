package hk.ixbenex.voiceime.ime

/**
 * Everything the IME needs to remember to process one streaming recognition flow.
 * Immutable; [onStreamEvent] merges an event with this to produce the next state.
 */
data class StreamState(
    /** Server acknowledged `start`. */
    val ready: Boolean = false,
    /** The user pressed STOP. */
    val stopped: Boolean = false,
    /** How many [StreamAction.Commit]s have been issued in this flow. */
    val committedCount: Int = 0,
    /** Partial text currently shown as composing. */
    val composingRaw: String = "",
    /** Once true, the reducers are no-ops — this flow has already ended. */
    val closed: Boolean = false,
)
