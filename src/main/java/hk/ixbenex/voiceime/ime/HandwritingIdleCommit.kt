/*
 * Counts down to auto-commit of handwriting that went idle at a given ink generation.
 */
package hk.ixbenex.voiceime.ime

internal class HandwritingIdleCommit {
    private var generation: Long? = null
    private var idleSinceMs = 0L

    fun idle(generation: Long, nowMs: Long) {
        this.generation = generation
        idleSinceMs = nowMs
    }

    fun cancel() {
        generation = null
    }

    fun remaining(
        settings: HandwritingAutoCommitSettings,
        generation: Long,
        nowMs: Long,
        ready: Boolean,
    ): Long? {
        if (!settings.enabled || !ready || this.generation != generation) return null
        val elapsed = (nowMs - idleSinceMs).coerceAtLeast(0)
        // E.g. a 1500 ms delay with 600 ms elapsed gives 900; overdue gives 0, and a clock going
        // backwards counts as no time elapsed.
        return (settings.delay.millis - elapsed).coerceAtLeast(0)
    }
}
