/*
 * Decides whether a selection copy action should show, wait or dismiss, and returns the chosen
 * range only when showing.
 */
package hk.ixbenex.voiceime.ime

data class SelectionCopyDecision(
    val status: SelectionCopyStatus,
    val range: Pair<Int, Int>? = null
)

fun decideSelectionCopy(
    confirmed: Boolean,
    reported: Pair<Int, Int>?,
    current: Pair<Int, Int>?
): SelectionCopyDecision {
    // A current range with non-negative bounds takes precedence over the reported one.
    val range = current?.takeIf { it.first >= 0 && it.second >= 0 } ?: reported
    /**
     * Equal bounds mean an empty selection and count as no range, so (5,5) with confirmed false
     * gives Wait.
     */
    return if (range != null && range.first >= 0 && range.second >= 0 && range.first != range.second) {
        SelectionCopyDecision(SelectionCopyStatus.Show, range)
    } else {
        SelectionCopyDecision(
            if (confirmed) SelectionCopyStatus.Dismiss else SelectionCopyStatus.Wait
        )
    }
}
