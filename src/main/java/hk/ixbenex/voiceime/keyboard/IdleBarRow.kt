/*
 * Lays out the Idle-bar row by measuring both scroll wells at their natural width, then fixing
 * each child's width in its layout params before LinearLayout measures normally. The right well
 * gets space first, then the left, and the status view takes the rest, keeping at least 72 dp when
 * the row is wide enough. The three children are looked up by id on every measure, so they must be
 * direct children with LinearLayout params.
 */
package hk.ixbenex.voiceime.keyboard

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import hk.ixbenex.voiceime.R
import hk.ixbenex.voiceime.ime.IDLE_STATUS_MIN_DP
import kotlin.math.max
import kotlin.math.min

/**
 * Row holding the left and right Idle-bar scroll wells with the status view between them.
 * Widths are assigned explicitly on every measure; a well narrower than its content scrolls
 * behind a fading edge.
 */
class IdleBarRow @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0,
) : LinearLayout(context, attrs, defStyle) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Width inside the row's horizontal padding.
        val avail = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        val statusDesired = (IDLE_STATUS_MIN_DP * resources.displayMetrics.density).toInt()
        val left = findViewById<HorizontalScrollView>(R.id.idle_left_scroll)
        val right = findViewById<HorizontalScrollView>(R.id.idle_right_scroll)
        val status = findViewById<View>(R.id.chrome_status)

        // Measure content at natural size to see whether it needs more space than it receives.
        val unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        left.measure(unspecified, heightMeasureSpec)
        right.measure(unspecified, heightMeasureSpec)
        val leftNeed = left.measuredWidth
        val rightNeed = right.measuredWidth

        // The right well is sized first, then the left from what remains beside the status minimum;
        // the status takes whatever is left over.
        val targetRight = min(rightNeed, max(0, avail - statusDesired))
        val targetLeft = min(leftNeed, max(0, avail - targetRight - statusDesired))
        val targetStatus = if (avail >= statusDesired) avail - targetLeft - targetRight else avail

        val fade = (12 * resources.displayMetrics.density).toInt()
        applyScrollCap(left, leftNeed, targetLeft, fade)
        applyScrollCap(right, rightNeed, targetRight, fade)
        setExactWidth(left, targetLeft)
        setExactWidth(right, targetRight)
        setExactWidth(status, targetStatus)
        (status.layoutParams as LayoutParams).weight = 0f
        // super measures the children with the fixed widths just written.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun applyScrollCap(scroll: HorizontalScrollView, need: Int, target: Int, fade: Int) {
        // The fade shows only when content is clipped and the well has some width; a zero-width
        // well gets none.
        scroll.isHorizontalFadingEdgeEnabled = need > target && target > 0
        scroll.setFadingEdgeLength(if (scroll.isHorizontalFadingEdgeEnabled) fade else 0)
    }

    private fun setExactWidth(view: View, px: Int) {
        val lp = view.layoutParams as LayoutParams
        lp.width = px
        // A zero weight stops LinearLayout from spreading extra space over the exact pixel width.
        lp.weight = 0f
        view.layoutParams = lp
    }
}
