/*
 * Plain value record for one screenshot entry, with pending defaulting to false.
 */
package hk.ixbenex.voiceime.ime

data class ScreenshotCandidate(
    val id: Long,
    val uri: String,
    val mime: String,
    val name: String,
    val folder: String,
    val addedAtMs: Long,
    val sizeBytes: Long,
    val pending: Boolean = false
)
