/*
 * Carries one clip's display fields; the kind "text" and single-copy defaults match the clips
 * table defaults.
 */
package hk.ixbenex.voiceime.pref

data class ClipPreview(
    val id: Long,
    val text: String,
    val kind: String = "text",
    val day: String? = null,
    val firstAt: Long? = null,
    val lastAt: Long? = null,
    val copies: Long = 1,
    val asset: String? = null,
    val mime: String? = null,
    val favorite: Boolean = false,
)
