/*
 * Pairs the advanced retry counters with the delay before reconnecting.
 */
package hk.ixbenex.voiceime.ime

data class GoogleRetry(val state: GoogleRetryState, val delayMs: Long)
