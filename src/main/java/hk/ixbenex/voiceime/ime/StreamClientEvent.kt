package hk.ixbenex.voiceime.ime

/** An event decoded from the backend `/v1/transcribe/stream` socket. */
sealed class StreamClientEvent {
    data object Ready : StreamClientEvent()
    data class Partial(val text: String) : StreamClientEvent()
    /**
     * Final text for one sentence; the reducer commits it and clears the composing text.
     */
    data class Sentence(val text: String) : StreamClientEvent()
    /** Terminal success. */
    data object Done : StreamClientEvent()
    /** Terminal failure; [code] is the wire error code. */
    data class Error(val code: String) : StreamClientEvent()
}
