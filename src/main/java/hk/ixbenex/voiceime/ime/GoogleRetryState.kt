package hk.ixbenex.voiceime.ime

/**
 * Retry counters for a Google round. Consecutive retries and the absolute round budget both
 * bound reconnect attempts.
 */
data class GoogleRetryState(val consecutive: Int = 0, val total: Int = 0)
