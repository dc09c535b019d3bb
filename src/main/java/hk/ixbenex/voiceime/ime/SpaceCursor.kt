/*
 * Pure helpers for dragging a finger along the space bar to move the cursor. A drag starts only
 * once the horizontal distance from the touch-down point reaches the slop and no long-press
 * select-all has fired. After that, the drag distance from a swipe anchor becomes a whole number
 * of steps, and nextCursorOffset applies the step delta to the text one code point at a time. On
 * finger-up, the swipe and select-all flags decide whether the press still counts as a tap.
 */
package hk.ixbenex.voiceime.ime

import kotlin.math.abs

/**
 * 空格键左右滑动移游标。决策用纯函数，可单测。
 */

/** swipe 激活阈值（dp）：超过才算拖动，低于算点击 */
const val SPACE_SWIPE_SLOP_DP = 12f

/** 长按阈值（ms） */
const val SPACE_LONG_PRESS_MS = 400L

/** 每步移游标所需像素（dp） */
const val SPACE_SWIPE_STEP_DP = 16f

/** 是否已越过滑动阈值（纯函数）：|dx| ≥ slop 才算滑移，否则点击。
 *  selectFired 门控：长按全选已触发后不再激活滑动。 */
fun spaceSwipeActivated(dxFromDown: Float, slopPx: Float, selectFired: Boolean = false): Boolean =
    !selectFired && abs(dxFromDown) >= slopPx

/**
 * 从 pos（先夹到 [0, text.length]）按码点移动 delta 步，到文本两端即停；代理对算一步。
 */
fun nextCursorOffset(text: String, pos: Int, delta: Int): Int {
    // Clamping first means an out-of-range pos, such as -3 or length+5, starts moving from the
    // nearest end rather than throwing.
    var offset = pos.coerceIn(0, text.length)
    var remaining = delta
    while (remaining > 0 && offset < text.length) {
        // A surrogate pair advances two chars in one step: in "a😀b", moving from 1 by +1 lands on
        // 3.
        offset += Character.charCount(Character.codePointAt(text, offset))
        remaining--
    }
    while (remaining < 0 && offset > 0) {
        // Steps left by the preceding code point, so it never stops between the two halves of a
        // surrogate pair.
        offset -= Character.charCount(Character.codePointBefore(text, offset))
        remaining++
    }
    return offset
}

/**
 * 以 swipe 锚点为基准算累计横移步数（dx/step 向零截断）；step ≤ 0 时为 0。
 */
fun spaceCursorSteps(dxFromAnchor: Float, stepPx: Float): Int =
    if (stepPx <= 0f) 0 else (dxFromAnchor / stepPx).toInt()

/** 长按全选判定：滑动过不触发、已触发不重复（纯函数）。 */
fun spaceHoldSelectsAll(swiping: Boolean, alreadyFired: Boolean): Boolean = !swiping && !alreadyFired

/** 抬指是否算点击：滑动生效或全选已触发的抬指不算。 */
fun spaceUpIsTap(swiping: Boolean, selectFired: Boolean): Boolean = !swiping && !selectFired
