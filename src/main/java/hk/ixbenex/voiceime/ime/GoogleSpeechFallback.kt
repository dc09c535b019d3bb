/*
 * Possible responses to a speech recognition error, chosen by googleSpeechFallback.
 */
package hk.ixbenex.voiceime.ime

internal enum class GoogleSpeechFallback {
    RestartListen,
    DefaultRecognizer,
    NextLanguage,
    Fail,
}
