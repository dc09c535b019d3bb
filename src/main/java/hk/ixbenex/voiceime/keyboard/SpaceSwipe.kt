/*
 * Turns one touch stream on the space bar into exactly one of three outcomes: a tap on lift, a
 * delayed hold action, or a cursor-stepping swipe. onTouch drives the whole gesture. DOWN resets
 * the per-press flags and posts longPress on the handler. MOVE may switch the press into swiping
 * and then steps the cursor through moveCursorBy. UP and CANCEL remove longPress and clear the
 * flags. The longPress runnable reads and writes the same swiping and selectFired flags as
 * onTouch. A tap reaches tap() either from the bound click listener or from the lift in onTouch,
 * and the lift goes through TouchClick.report so the listener doesn't run it twice.
 */
package hk.ixbenex.voiceime.keyboard

import android.annotation.SuppressLint
import android.os.Handler
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import hk.ixbenex.voiceime.R
import hk.ixbenex.voiceime.ime.ActionLayout
import hk.ixbenex.voiceime.ime.KeySlot
import hk.ixbenex.voiceime.ime.SPACE_LONG_PRESS_MS
import hk.ixbenex.voiceime.ime.SPACE_SWIPE_SLOP_DP
import hk.ixbenex.voiceime.ime.SPACE_SWIPE_STEP_DP
import hk.ixbenex.voiceime.ime.nextCursorOffset
import hk.ixbenex.voiceime.ime.resolveKeySlot
import hk.ixbenex.voiceime.ime.slotRunsSwipe
import hk.ixbenex.voiceime.ime.spaceCursorSteps
import hk.ixbenex.voiceime.ime.spaceHoldSelectsAll
import hk.ixbenex.voiceime.ime.spaceSwipeActivated
import hk.ixbenex.voiceime.ime.spaceTapUsesBind
import hk.ixbenex.voiceime.ime.spaceUpIsTap
import kotlin.math.abs

/**
 * Self-contained space-bar behaviour: a tap on lift, a press-hold that runs the
 * bound hold action, and a swipe that steps the cursor — all sharing one
 * gesture on the bar itself.
 *
 * It owns the gesture state — the drag offsets, the hold timer, and the
 * [TouchClick] report guard — so the controller only instantiates it and wires
 * the two bar rows ([bindClicks]) and their raw touch handlers ([onTouch]).
 *
 * Every side-effect the gesture needs is reached through a hook the controller
 * supplies, so the class sees only the handful of closures below.
 */
class SpaceSwipe(
    private val handler: Handler,
    /** The display density, for the swipe threshold + per-character step size. */
    private val density: () -> Float,
    /** The IME's current input connection — the cursor-stepping target. */
    private val inputConnection: () -> InputConnection?,
    /** The active action layout — resolves the hold / swipe / tap slot actions. */
    private val layout: () -> ActionLayout,
    /** Whether a dictation draft is active; decides how a tap is handled. */
    private val hasDraft: () -> Boolean,
    /** Handles a tap while the bound tap action isn't used. */
    private val onDraftSpaceTap: () -> Unit,
    /** End a draft window before the hold / swipe acts. */
    private val finishDraft: () -> Unit,
    /** Cancel any in-flight voice session so a swipe / hold doesn't bleed into it. */
    private val cancelRecording: () -> Unit,
    /** Collapse open overlays so the cursor / dispatch acts on the bare editor. */
    private val collapseOverlays: () -> Unit,
    /** Run a bound space action. */
    private val dispatch: (String) -> Unit,
) {
    /** Click wiring for the bar; a lifted tap reports its click through it. */
    private val clicks = TouchClick()
    /** Screen-x where the cursor stepping last settled; advanced by each whole
     *  step so the sub-character remainder of the drag carries into the next one. */
    private var anchorX = 0f
    /** Screen-x where the current press landed — the swipe threshold is measured
     *  from here, not from [anchorX]. */
    private var downX = 0f
    /** Whether the current press has become a swipe; once chosen it stays chosen. */
    private var swiping = false
    /** Whether the current swipe actually moves the cursor (gated by its slot action). */
    private var swipeMoves = false
    /** Whether the current press already fired its hold action, so it fires at most once. */
    private var selectFired = false

    /**
     * Posted 400 ms after DOWN. UP, CANCEL, the start of a swipe and cancel() all remove it, so it
     * only runs while the finger is still down and the press hasn't become a swipe.
     */
    private val longPress = Runnable {
        // The press-hold fires at most once per press, and never once a swipe
        // has taken over. It ends any active dictation draft first.
        if (spaceHoldSelectsAll(swiping, selectFired)) {
            // Set before the side effects so the UP that follows sees selectFired and does not
            // also run the tap.
            selectFired = true
            finishDraft()
            cancelRecording()
            collapseOverlays()
            // The slot is resolved from layout() when the hold fires, not when the press started.
            dispatch(resolveKeySlot(layout(), KeySlot.SpaceHold))
        }
    }

    /** Routes the clicks of both space-bar rows to the shared space-bar tap;
     *  a missing view is skipped. */
    fun bindClicks(root: View) {
        // Both rows share one TouchClick, so its reporting guard covers whichever row is lifted.
        for (id in listOf(R.id.key_space, R.id.key_space_en)) {
            root.findViewById<View>(id)?.let { v -> clicks.bind(v) { tap() } }
        }
    }

    /**
     * A confirmed space-bar tap. It cancels any recording, then either runs the
     * bound tap action or, when the bind isn't used during a draft, hands the
     * tap to [onDraftSpaceTap].
     */
    private fun tap() {
        // Recording is cancelled whichever branch follows, for real clicks and lifted taps alike.
        cancelRecording()
        if (spaceTapUsesBind(hasDraft())) dispatch(resolveKeySlot(layout(), KeySlot.SpaceTap))
        else onDraftSpaceTap()
    }

    /**
     * Disarms a pending press-hold and ends any in-flight drag, restoring the
     * bar's resting state.
     */
    fun cancel() {
        // Unlike UP and CANCEL, this leaves isPressed and the parent's intercept request
        // untouched. downX and anchorX keep stale values until the next DOWN overwrites them.
        handler.removeCallbacks(longPress)
        swiping = false
        swipeMoves = false
        selectFired = false
    }

    /**
     * The space bar's touch contract.
     *
     * - **Lifting types the space.** A press that neither swiped nor fired its
     *   hold runs the tap on lift.
     * - **Holding** past the long-press delay runs the bound hold action.
     * - **Swiping the cursor.** Moving past the slop disarms the hold, then
     *   (when the swipe slot runs a swipe) steps the cursor one character per
     *   16dp of travel. Once swiping is chosen it stays chosen for the drag.
     *
     * Always returns true so the framework keeps streaming events to this listener.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun onTouch(v: View, event: MotionEvent): Boolean {
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                KeyHaptic.onTouch(v, event)
                // Keep every gesture this press produces for ourselves: the
                // parent must not intercept MOVE to take the drag over mid-press.
                v.parent?.requestDisallowInterceptTouchEvent(true)
                v.isPressed = true
                // Both start at the touch point. downX stays fixed for the threshold test, while
                // anchorX moves with every whole step.
                downX = event.x
                anchorX = event.x
                swiping = false
                swipeMoves = false
                selectFired = false
                // Removing before posting keeps at most one hold pending, even if a DOWN arrives
                // while an earlier one is still queued.
                handler.removeCallbacks(longPress)
                handler.postDelayed(longPress, SPACE_LONG_PRESS_MS)
                true
            }
            MotionEvent.ACTION_MOVE -> {
                val scale = density()
                // One character per 16dp of travel, relative to anchorX so
                // sub-step movement accumulates rather than being dropped.
                val stepPx = SPACE_SWIPE_STEP_DP * scale
                // The threshold is 12dp and the step is 16dp. At density 2.0 that gives 24 px and
                // 32 px. The test runs only while not yet swiping, so the choice is made once per
                // press, and the signed x offset lets it see either direction.
                if (!swiping &&
                    spaceSwipeActivated(
                        event.x - downX,
                        SPACE_SWIPE_SLOP_DP * scale,
                        selectFired,
                    )
                ) {
                    swiping = true
                    // A swipe is no longer a tap or a hold.
                    handler.removeCallbacks(longPress)
                    finishDraft()
                    cancelRecording()
                    collapseOverlays()
                    // Move the cursor only when the swipe slot's action runs a swipe.
                    swipeMoves = slotRunsSwipe(resolveKeySlot(layout(), KeySlot.SpaceSwipe))
                    // Re-anchoring at the crossing point means distance already covered isn't
                    // counted as steps. At density 2, a swipe chosen 30 px from downX moves the
                    // cursor first at 62 px.
                    if (swipeMoves) anchorX = event.x
                }
                if (swipeMoves) {
                    // If spaceCursorSteps yields 2 with stepPx 32, anchorX advances 64 px. Travel
                    // beyond that stays in the next measurement instead of being dropped.
                    val steps = spaceCursorSteps(event.x - anchorX, stepPx)
                    if (steps != 0) {
                        moveCursorBy(steps)
                        anchorX += steps * stepPx
                    }
                }
                true
            }
            MotionEvent.ACTION_UP -> {
                v.isPressed = false
                // Releases the intercept request made on DOWN so the parent can handle later
                // gestures.
                v.parent?.requestDisallowInterceptTouchEvent(false)
                handler.removeCallbacks(longPress)
                // A plain lift runs the tap and reports the click; a swipe or a
                // fired hold commits nothing.
                if (spaceUpIsTap(swiping, selectFired)) {
                    // tap() runs directly here; report then performs the view's click with the
                    // guard set, so the bound listener does not call tap() again.
                    tap()
                    clicks.report(v)
                }
                // Cleared only after spaceUpIsTap has read them.
                swiping = false
                swipeMoves = false
                selectFired = false
                true
            }
            // A cancelled press never taps, holds or moves; it only restores the resting state.
            MotionEvent.ACTION_CANCEL -> {
                v.isPressed = false
                v.parent?.requestDisallowInterceptTouchEvent(false)
                handler.removeCallbacks(longPress)
                swiping = false
                swipeMoves = false
                selectFired = false
                true
            }
            else -> true
        }
    }

    /**
     * Steps the cursor [delta] characters (negative = toward the start, positive
     * = toward the end), collapsing any selection first. It reads the text
     * around the edit to find the step; when the field's text can't be read it
     * falls back to a burst of hardware arrow key events.
     */
    private fun moveCursorBy(delta: Int) {
        if (delta == 0) return
        // Without an input connection the step is dropped silently.
        val ic = inputConnection() ?: return
        var text: String? = null
        val extracted = try {
            // Any RuntimeException from the host is treated the same as unreadable text.
            ic.getExtractedText(ExtractedTextRequest(), 0)
        } catch (_: RuntimeException) {
            null
        }
        if (extracted != null) {
            text = extracted.text?.toString()
        }
        // A negative selectionStart means no usable cursor, so the arrow-key fallback is used.
        if (text != null && extracted != null && extracted.selectionStart >= 0) {
            // Positions in the host editor's coordinates: the extracted text
            // starts startOffset into the entry, so add it to everything measured.
            val base = extracted.startOffset.coerceAtLeast(0)
            var start = extracted.selectionStart + base
            // An end below the start is raised to the start, so end is never before start.
            val end = extracted.selectionEnd.coerceAtLeast(extracted.selectionStart) + base
            // Collapse any selection to its edge in the direction of travel.
            if (start != end) {
                // For a selection 3..7, a leftward step starts from 3 and a rightward one from 7.
                start = if (delta < 0) minOf(start, end) else maxOf(start, end)
            }
            val dpadKeyCode = if (delta < 0) KeyEvent.KEYCODE_DPAD_LEFT else KeyEvent.KEYCODE_DPAD_RIGHT
            // The offset is turned back into extracted-text coordinates and clamped into the text
            // before nextCursorOffset works on it, then base is added again. With base 100 and
            // start 105, the call gets offset 5.
            val moved = base + nextCursorOffset(text, (start - base).coerceIn(0, text.length), delta)
            try {
                // An equal start and end places a bare caret, which also drops any selection.
                ic.setSelection(moved, moved)
            } catch (_: RuntimeException) {
                // Setting the selection failed; fall back to relative arrow keys.
                dispatchArrowKeys(ic, dpadKeyCode, abs(delta))
            }
            return
        }
        // No readable text: relative arrow keys are all that remain.
        val keyCode = if (delta < 0) KeyEvent.KEYCODE_DPAD_LEFT else KeyEvent.KEYCODE_DPAD_RIGHT
        // This path sends one arrow-key pair per character, so a delta of -3 becomes three left
        // presses.
        dispatchArrowKeys(ic, keyCode, abs(delta))
    }

    /**
     * Each repeat sends a down event followed by an up event, so a count of 3 sends six events.
     */
    private fun dispatchArrowKeys(inputConnection: InputConnection, keyCode: Int, count: Int) {
        repeat(count) {
            inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
            inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        }
    }

}
