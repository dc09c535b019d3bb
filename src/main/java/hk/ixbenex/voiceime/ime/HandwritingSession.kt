/*
 * Holds the strokes being written by hand, the edit selection they belong to, and the recognition
 * candidates. Every change bumps a generation counter and clears the candidates, so a recognition
 * reply tagged with an older generation from request() is rejected by accept(), and canPick()
 * needs both the current generation and an unchanged selection.
 */
package hk.ixbenex.voiceime.ime

internal class HandwritingSession {
    private var ink: List<InkStroke> = emptyList()
    var drawing = false
        private set
    var generation = 0L
        private set
    private var selection: Pair<Int, Int>? = null
    var candidates = emptyList<String>()
        private set

    val active: Boolean get() = drawing || ink.isNotEmpty()
    val strokes: List<InkStroke> get() = ink

    fun begin(selection: Pair<Int, Int>?) {
        // The selection is captured only when new writing begins, so later strokes keep the
        // original one.
        if (!active) this.selection = selection
        invalidate()
        drawing = true
    }

    fun finish(stroke: InkStroke) {
        if (!drawing) return
        drawing = false
        invalidate()
        // At most 80 strokes, each capped at 2048 points.
        if (stroke.points.isNotEmpty() && ink.size < 80) {
            ink = ink + InkStroke(stroke.points.take(2048))
        }
        if (!active) selection = null
    }

    fun cancelStroke() {
        drawing = false
        invalidate()
        if (!active) selection = null
    }

    fun undo() {
        drawing = false
        ink = ink.dropLast(1)
        invalidate()
        if (!active) selection = null
    }

    fun clear() {
        drawing = false
        ink = emptyList()
        selection = null
        invalidate()
    }

    fun resized() {
        invalidate()
    }

    fun request(): InkRequest? =
        if (ink.isNotEmpty() && !drawing) InkRequest(generation, ink.toList()) else null

    fun accept(generation: Long, texts: List<String>): Boolean {
        if (!active || drawing || generation != this.generation) return false
        candidates = chineseInkCandidates(texts)
        return true
    }

    fun canPick(generation: Long, text: String, selection: Pair<Int, Int>?): Boolean =
        active && !drawing && generation == this.generation && text in candidates &&
            this.selection != null && selection == this.selection

    fun selectionChanged(selection: Pair<Int, Int>): Boolean {
        // A moved selection discards all ink; the same selection, or nothing written, reports
        // false.
        if (!active || this.selection == selection) return false
        clear()
        return true
    }

    private fun invalidate() {
        generation += 1
        candidates = emptyList()
    }
}
