package hk.ixbenex.voiceime.ime

/** Why voice input is blocked. */
enum class VoiceBlockReason {
    Password,
    Unsupported,
}
