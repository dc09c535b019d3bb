/*
 * Actions a stop request on speech recognition can resolve to.
 */
package hk.ixbenex.voiceime.ime

enum class GoogleStopAction {
    WaitForTail,
    StopListening,
    Finish,
    Ignore,
}
