/*
 * One idle-bar chip after resolution: its action, label, visibility, gesture, long-press action
 * and, for a user insert, the payload it commits.
 */
package hk.ixbenex.voiceime.ime

data class ResolvedChip(
    val actionId: String,
    val label: String,
    val vis: ChipVis,
    val gesture: IdleGesture,
    val secondaryId: String?,
    val payload: String?,
)
