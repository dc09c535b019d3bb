/*
 * Tracks one touch on the ink surface from its first point, collecting its samples and deciding
 * whether it is a tap or a stroke. The touch stays Pending until a sample lies at least the
 * threshold away from the origin, and then it becomes Drawing. finish turns a still-Pending touch
 * into Tap, while cancel, or a second pointer during Pending, makes it Cancelled. After finish or
 * cancel, add ignores all input and the state stays fixed.
 */
package hk.ixbenex.voiceime.ime

class InkGestureDecision(
    first: InkPoint,
    threshold: Float,
    writing: Boolean = false,
) {
    private val origin = first
    /**
     * Squared once so add can compare squared distances without a square root; thresholds below 1
     * are raised to 1.
     */
    private val thresholdSquared = threshold.coerceAtLeast(1f) * threshold.coerceAtLeast(1f)
    private val samples = arrayListOf(first)
    private var ended = false

    var state: InkTouch = if (writing) InkTouch.Drawing else InkTouch.Pending
        private set

    val points: List<InkPoint> get() = samples.toList()

    fun add(point: InkPoint) {
        if (ended || state == InkTouch.Cancelled || !point.x.isFinite() || !point.y.isFinite())
            return
        if (point.timeMs < samples.last().timeMs) return
        val dx = point.x - origin.x
        val dy = point.y - origin.y
        if (state == InkTouch.Pending && dx * dx + dy * dy >= thresholdSquared)
            state = InkTouch.Drawing
        if (samples.last() == point) return // skip a repeated sample
        if (samples.size >= 2048) {
            // Halve the stored samples by keeping every other one.
            val kept = samples.filterIndexed { index, _ -> index % 2 == 0 }
            samples.clear(); samples.addAll(kept)
        }
        samples.add(point)
    }
    fun multiplePointers() {
        if (state == InkTouch.Pending) cancel()
    }

    /** Finish is terminal. The last point is added first, so any Pending displacement is
     *  classified before the gesture becomes a tap; a cancelled gesture cannot become a tap. */
    fun finish(point: InkPoint): InkTouch {
        if (!ended) {
            add(point)
            if (state == InkTouch.Pending) state = InkTouch.Tap
            ended = true
        }
        return state
    }

    fun cancel() { state = InkTouch.Cancelled; ended = true }
}

/*
 * Helpers that decide which key tags can start ink and how far a touch must move.
 */

fun isInkStartKey(tag: String?): Boolean = tag?.length == 1 && (tag[0] in 'a'..'z' || tag[0] in '0'..'9')

fun inkMovementThreshold(touchSlop: Float, keyWidth: Float): Float =
    maxOf(touchSlop, minOf(keyWidth * .25f, touchSlop * 1.5f))
