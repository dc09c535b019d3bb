/*
 * Keeps the keyboard's own view of the editor selection, so that selection updates caused by its
 * own edits are not mistaken for user moves. Callers reset it to a known selection, call expect
 * for each edit before sending it, and then pass each reported selection to update or
 * observeCurrent. update consumes the matching predictions from pending in order.
 */
package hk.ixbenex.voiceime.ime

/** Mirror of the editor selection and composing anchor, plus the selections our own
 *  edits are expected to produce, so those can be told apart from external moves. */
class KeyboardSelection {
    private var start = -1
    private var end = -1
    private var composingStart = -1
    /**
     * Predicted (start, end) pairs, oldest first, capped at 64 by dropping the oldest.
     */
    private val pending = ArrayList<Pair<Int, Int>>()

    fun reset(start: Int, end: Int) {
        this.start = start; this.end = end; composingStart = -1; pending.clear()
    }

    fun expect(action: EnglishAction) {
        when (action) {
            is EnglishAction.Commit, is EnglishAction.SetComposing -> {
                val text = if (action is EnglishAction.Commit) action.text
                    else (action as EnglishAction.SetComposing).text
                // Text replaces the composing region if there is one, otherwise it goes in at the
                // lower end of the selection; with selection 5..8, a Commit of "hi" predicts the
                // cursor at 7.
                val base = composingStart.takeIf { it >= 0 } ?: minOf(start, end)
                if (base < 0) return
                start = base + text.length; end = start
                composingStart = (action as? EnglishAction.SetComposing)?.let { base } ?: -1
            }
            EnglishAction.FinishComposing -> { composingStart = -1; return }
            EnglishAction.DeleteBackward -> {
                if (start < 0 || end < 0) return
                // A collapsed cursor at 0 stays at 0; a range collapses to its lower end.
                start = if (start == end) (start - 1).coerceAtLeast(0) else minOf(start, end)
                end = start; composingStart = -1
            }
        }
        pending += start to end
        if (pending.size > 64) pending.removeAt(0)
    }

    /** Returns true when the current selection differs from the known one and a known
     *  selection existed; the mirror is then reset to it. A match clears the pending list. */
    fun observeCurrent(newStart: Int, newEnd: Int): Boolean {
        if (newStart == start && newEnd == end) { pending.clear(); return false }
        val known = start >= 0 && end >= 0
        reset(newStart, newEnd)
        return known
    }

    /** Returns true when an external selection change replaced a known selection. Moves
     *  this mirror expected itself and the current known selection are never one. */
    fun update(newStart: Int, newEnd: Int, candidateStart: Int): Boolean {
        val matched = pending.indexOfLast { it.first == newStart && it.second == newEnd }
        // Drops the matched prediction together with all older ones.
        if (matched >= 0) { repeat(matched + 1) { pending.removeAt(0) }; return false }
        if (newStart == start && newEnd == end) return false
        val unknown = start < 0 || end < 0
        reset(newStart, newEnd)
        this.composingStart = candidateStart
        return !unknown
    }
}
