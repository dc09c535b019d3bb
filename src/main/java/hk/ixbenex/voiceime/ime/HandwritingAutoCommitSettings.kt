/*
 * Handwriting auto-commit choice; defaults are on with a 1.5 second delay.
 */
package hk.ixbenex.voiceime.ime

data class HandwritingAutoCommitSettings(
    val enabled: Boolean = true,
    val delay: HandwritingCommitDelay = HandwritingCommitDelay.OneAndHalfSeconds,
)
