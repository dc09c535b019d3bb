/*
 * A layout that sees every touch before its key children and decides whether it becomes a
 * handwriting stroke drawn over the keys or stays a normal key press. dispatchTouchEvent starts an
 * InkGestureDecision when a finger lands in the letter area and feeds it the tracked pointer's
 * points. Once the decision reports Drawing, promote claims the gesture, so onInterceptTouchEvent
 * takes it away from the keys. Callback properties set by the owner answer whether ink exists,
 * start, finish or cancel strokes, and hear about touches and resizes. Finished strokes are handed
 * over in 0..1 coordinates, and the strokes passed to showInk are redrawn over the children in
 * dispatchDraw.
 */
package hk.ixbenex.voiceime.keyboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.LinearLayout

import hk.ixbenex.voiceime.R
import hk.ixbenex.voiceime.ime.InkGestureDecision
import hk.ixbenex.voiceime.ime.InkPoint
import hk.ixbenex.voiceime.ime.InkStroke
import hk.ixbenex.voiceime.ime.InkTouch
import hk.ixbenex.voiceime.ime.inkMovementThreshold
import hk.ixbenex.voiceime.ime.isInkStartKey

/** Full-surface trace owner for the keyboard. */
class InkKeyboardSurface @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
    /**
     * When this is false, or touch exploration is on, no trace starts and touches reach the keys
     * unchanged.
     */
    var inkEnabled = false
    var hasInk: () -> Boolean = { false }
    /**
     * Its result becomes strokeStarted; false cancels the trace, although the gesture stays
     * claimed.
     */
    var beginStroke: () -> Boolean = { false }
    var finishStroke: (InkStroke) -> Unit = {}
    var cancelStroke: () -> Unit = {}
    /**
     * Receives the id of the control under the finger when ink is present; returning true claims
     * the whole gesture.
     */
    var controlDown: (Int) -> Boolean = { false }
    var otherKeyDown: () -> Unit = {}
    var resized: () -> Unit = {}
    var touchChanged: (Boolean) -> Unit = {}

    private val accessibility = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
    private val slop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
    /**
     * Non-null while the current touch is being watched as a possible stroke; while it exists,
     * dispatch and onTouchEvent report the touch as handled.
     */
    private var trace: InkGestureDecision? = null
    /**
     * Holds points normalized to the surface size, not pixels.
     */
    private var savedInk: List<InkStroke> = emptyList()
    /**
     * -1 when no finger is tracked, so the pointer-index lookup finds nothing and the tracking
     * block is skipped.
     */
    private var pointer = -1
    /**
     * Once true, onInterceptTouchEvent takes the rest of the gesture from the children.
     */
    private var claimed = false
    private var strokeStarted = false
    /**
     * Set by a second finger; it blocks promotion for the rest of the gesture.
     */
    private var multiTouch = false

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.ime_mic_idle)
        strokeWidth = resources.displayMetrics.density * 2.5f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        style = Paint.Style.STROKE
    }

    fun showInk(strokes: List<InkStroke>) {
        savedInk = strokes
        invalidate()
    }

    /**
     * With a trace present, the gesture stays claimed so its remaining events do not reach the
     * keys, and the live stroke stops drawing.
     */
    fun cancelTouch() {
        trace?.cancel()
        if (trace != null) {
            claimed = true
            strokeStarted = false
        }
        invalidate()
    }

    fun keyHoldFired() {
        // A key's long-press wins over a trace that has not been promoted yet.
        if (!claimed) trace?.cancel()
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Every gesture starts from cleared state.
                resetTouch()
                touchChanged(true)
                if (inkEnabled && !accessibility.isTouchExplorationEnabled) {
                    val hasInkNow = hasInk()
                    val hit = controlAt(event.x, event.y)
                    when {
                        // Order matters. With ink present, a control that accepts controlDown
                        // claims the gesture first. Next, a touch in the letter area starts a
                        // trace. Otherwise, with ink present, a hit on another control calls
                        // otherKeyDown.
                        hasInkNow && hit != null && controlDown(hit.id) -> claimed = true
                        writingAreaContains(event.x, event.y) -> {
                            pointer = event.getPointerId(0)
                            trace = InkGestureDecision(point(event, 0), threshold(), hasInkNow)
                            // With ink already on screen, a touch in the letter area is promoted
                            // at once instead of waiting for movement.
                            if (hasInkNow) promote()
                        }
                        hasInkNow && hit != null -> otherKeyDown()
                    }
                }
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                multiTouch = true
                if (!claimed) trace?.multiplePointers()
            }
        }

        // Gives -1 when the tracked pointer is not in this event.
        val index = event.findPointerIndex(pointer)
        val current = trace
        // A started stroke that leaves the surface is cancelled.
        if (current != null && strokeStarted && index >= 0 && event.actionMasked == MotionEvent.ACTION_MOVE &&
            (event.getX(index) < 0f || event.getX(index) > width || event.getY(index) < 0f || event.getY(index) > height)
        ) {
            current.cancel()
            strokeStarted = false
            cancelStroke()
            invalidate()
        }
        if (current != null && index >= 0) when {
            event.actionMasked == MotionEvent.ACTION_MOVE ||
                event.actionMasked == MotionEvent.ACTION_UP ||
                event.actionMasked == MotionEvent.ACTION_POINTER_UP && event.actionIndex == index -> {
                // Samples batched into this event are added before its current point, so the
                // stroke keeps every point in time order.
                for (history in 0 until event.historySize) {
                    current.add(
                        InkPoint(
                            event.getHistoricalX(index, history),
                            event.getHistoricalY(index, history),
                            event.getHistoricalEventTime(history),
                        ),
                    )
                }
                current.add(point(event, index))
                // Promotion happens the first time the trace reports Drawing, and only for an
                // unclaimed single-finger gesture.
                if (!claimed && !multiTouch && current.state == InkTouch.Drawing) promote()
                if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_POINTER_UP) {
                    val state = current.finish(point(event, index))
                    if (strokeStarted && state == InkTouch.Drawing) {
                        // Strokes are reported in coordinates relative to the surface size.
                        finishStroke(
                            InkStroke(
                                current.points.map {
                                    // Example: x 540 on a 1080px-wide surface becomes 0.5.
                                    // coerceAtLeast(1) keeps a zero size from dividing by zero.
                                    InkPoint(
                                        it.x / width.coerceAtLeast(1),
                                        it.y / height.coerceAtLeast(1),
                                        it.timeMs,
                                    )
                                },
                            ),
                        )
                    }
                    // Tracking ends here, so later events of the same gesture skip the tracking
                    // block.
                    strokeStarted = false
                    pointer = -1
                    trace = null
                }
                invalidate()
            }
        }

        if (event.actionMasked == MotionEvent.ACTION_CANCEL) {
            // The owner hears of a system cancel only if a stroke had started.
            if (strokeStarted) cancelStroke()
            trace?.cancel()
            strokeStarted = false
        }
        // Reporting handled while the surface owns the gesture keeps the rest of the event stream
        // coming here.
        val handled = super.dispatchTouchEvent(event) || claimed || trace != null
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            // touchChanged(false) pairs with the touchChanged(true) sent at down.
            resetTouch()
            touchChanged(false)
        }
        return handled
    }

    /**
     * Once this returns true, the children receive ACTION_CANCEL and later events go to
     * onTouchEvent.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean = claimed

    override fun onTouchEvent(event: MotionEvent): Boolean = claimed || trace != null || super.onTouchEvent(event)

    private fun promote() {
        // Clears any disallow-intercept flag a key may have set, so claimed can take effect
        // through onInterceptTouchEvent.
        requestDisallowInterceptTouchEvent(false)
        claimed = true
        strokeStarted = beginStroke()
        if (!strokeStarted) trace?.cancel()
        invalidate()
    }

    private fun resetTouch() {
        trace = null
        pointer = -1
        claimed = false
        strokeStarted = false
        multiTouch = false
    }

    private fun point(event: MotionEvent, index: Int) = InkPoint(event.getX(index), event.getY(index), event.eventTime)

    private fun threshold(): Float {
        val letters = findViewById<View>(R.id.letters_layer)
        // A tenth of the letters layer's width is passed along with the touch slop; for a 1080px
        // layer that is 108px.
        return inkMovementThreshold(slop, letters.width / 10f)
    }

    /** Bounds of [view] in this surface's coordinates. */
    private fun bounds(view: View): Rect {
        val rect = Rect()
        view.getDrawingRect(rect)
        // Shifts the rect through each parent between the view and this surface.
        offsetDescendantRectToMyCoords(view, rect)
        return rect
    }

    private fun writingAreaContains(x: Float, y: Float): Boolean {
        val letters = findViewById<ViewGroup>(R.id.letters_layer) ?: return false
        if (letters.visibility != VISIBLE) return false
        // The writing area is the vertical span of the letter keys that can start ink, across the
        // full surface width, minus any control inside it.
        val letterLeaves = leaves(letters).filter { isInkStartKey(it.tag as? String) }
        if (letterLeaves.isEmpty()) return false
        val bounds = letterLeaves.map { bounds(it) }
        if (y < bounds.minOf { it.top } || y > bounds.maxOf { it.bottom } ||
            x < 0f || x > width
        ) return false
        return controlAt(x, y) == null
    }

    /**
     * Returns the first visible leaf that is clickable, long-clickable or tagged and contains the
     * point. While the letters layer is visible, ink-start letter keys are skipped, so they count
     * as writing area instead.
     */
    private fun controlAt(x: Float, y: Float): View? = leaves(this).firstOrNull { child ->
        val tag = child.tag as? String
        (
            findViewById<View>(R.id.letters_layer)?.visibility != VISIBLE ||
                !isInkStartKey(tag)
            ) &&
            (child.isClickable || child.isLongClickable || tag != null) &&
            bounds(child).contains(x.toInt(), y.toInt())
    }

    /**
     * Walks the tree depth-first and skips invisible subtrees entirely.
     */
    private fun leaves(parent: ViewGroup): List<View> = buildList {
        for (index in 0 until parent.childCount) {
            val child = parent.getChildAt(index)
            if (child.visibility != VISIBLE) continue
            when (child) {
                is ViewGroup -> addAll(leaves(child))
                else -> add(child)
            }
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // Saved strokes are scaled back up by width and height. The live trace is already in
        // pixels and is drawn only after beginStroke accepted it.
        for (stroke in savedInk) drawStroke(canvas, stroke.points, normalized = true)
        if (strokeStarted) trace?.let { drawStroke(canvas, it.points, normalized = false) }
    }

    private fun drawStroke(canvas: Canvas, points: List<InkPoint>, normalized: Boolean) {
        if (points.isEmpty()) return
        val sx = if (normalized) width.toFloat() else 1f
        val sy = if (normalized) height.toFloat() else 1f
        // A single point is drawn as a dot, so a tap-length stroke still shows.
        if (points.size == 1) canvas.drawPoint(points[0].x * sx, points[0].y * sy, paint) else {
            for (index in 1 until points.size) {
                canvas.drawLine(
                    points[index - 1].x * sx,
                    points[index - 1].y * sy,
                    points[index].x * sx,
                    points[index].y * sy,
                    paint,
                )
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // oldw and oldh are 0 on the first layout, which is ignored. A real resize cancels any
        // stroke in progress and asks the owner to react.
        if (oldw > 0 && oldh > 0 && (w != oldw || h != oldh)) {
            if (strokeStarted) cancelStroke()
            cancelTouch()
            resized()
        }
    }
}
