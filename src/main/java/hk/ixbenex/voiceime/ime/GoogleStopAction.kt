/*
 * Actions a stop request on speech recognition can resolve to.
 */
package hk.ixbenex.voiceime.ime

internal enum class GoogleStopAction {
    WaitForTail,
    StopListening,
    Finish,
    Ignore,
}
