/*
 * The More panel in candidate_expanded: every candidate of the suggestion strip as a chip.
 * candidateGrid packs the measured chips into equal columns, each chip taking one or more cells,
 * and the rows sit in a vertical scroll. expandedCandidateHeight sizes the panel: at least the
 * height it covers, growing toward the full grid while room above the keyboard is left for the
 * editor. show fills and opens the panel; hide empties it and sets it GONE.
 */
package hk.ixbenex.voiceime.keyboard

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import hk.ixbenex.voiceime.R
import hk.ixbenex.voiceime.ime.CandidateKind
import hk.ixbenex.voiceime.ime.SuggestChip
import hk.ixbenex.voiceime.ime.candidateGrid
import hk.ixbenex.voiceime.ime.expandedCandidateHeight

internal class CandidateMorePanel(private val expanded: FrameLayout) {
    private val density = expanded.resources.displayMetrics.density

    private fun dp(value: Int) = (value * density).toInt()

    fun isOpen(): Boolean = expanded.visibility == View.VISIBLE

    fun show(items: List<SuggestChip>, textSp: Float, onPick: (SuggestChip) -> Unit) {
        expanded.removeAllViews()
        // Before the first layout the panel has no width of its own; the screen width stands in.
        val width = (expanded.width.takeIf { it > 0 } ?: expanded.resources.displayMetrics.widthPixels) -
            expanded.paddingLeft - expanded.paddingRight
        val chips = items.map { item -> chip(item, textSp, onPick) }
        chips.forEach { it.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)) }
        // Each chip also needs its 2dp margin on both sides.
        val grid = candidateGrid(width, dp(56), chips.map { it.measuredWidth + dp(4) })
        val rowHeight = maxOf(dp(44), (chips.maxOfOrNull { it.measuredHeight } ?: 0) + dp(4))
        val rows = LinearLayout(expanded.context).apply { orientation = LinearLayout.VERTICAL }
        var row: LinearLayout? = null
        var rowIndex = -1
        var used = 0
        fun closeRow() {
            // A short row keeps its cells at full column width.
            row?.let { if (used < grid.columns) it.addView(View(it.context), LinearLayout.LayoutParams(0, 1, (grid.columns - used).toFloat())) }
        }
        grid.cells.forEachIndexed { index, cell ->
            if (cell.row != rowIndex) {
                closeRow()
                rowIndex = cell.row
                used = 0
                row = LinearLayout(expanded.context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    weightSum = grid.columns.toFloat()
                }.also { rows.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight)) }
            }
            row?.addView(chips[index], LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, cell.span.toFloat()).apply {
                setMargins(dp(2), dp(2), dp(2), dp(2))
            })
            used += cell.span
        }
        closeRow()
        val scroll = ScrollView(expanded.context).apply { addView(rows) }
        expanded.addView(scroll, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val covered = (expanded.parent as? View)?.height ?: 0
        val height = expandedCandidateHeight(
            upperBody = covered,
            baseIme = expanded.rootView.height,
            available = ImeWindowLayout.availableHeight(expanded),
            preferred = (grid.cells.lastOrNull()?.row ?: 0).plus(1) * rowHeight + expanded.paddingTop + expanded.paddingBottom,
            editorReserve = dp(120),
        )
        expanded.layoutParams = expanded.layoutParams.apply { this.height = height }
        expanded.visibility = View.VISIBLE
        expanded.bringToFront()
    }

    fun hide() {
        expanded.removeAllViews()
        expanded.visibility = View.GONE
    }

    /** A chip styled like the strip's: stroke and remembered items in the accent colour. */
    private fun chip(item: SuggestChip, textSp: Float, onPick: (SuggestChip) -> Unit) = TextView(expanded.context).apply {
        text = if (item.kind == CandidateKind.Stroke) "${item.text} 筆" else item.text
        candidateLook(item)
        textSize = textSp
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        gravity = Gravity.CENTER
        setBackgroundResource(R.drawable.ime_key_bg)
        setPadding(dp(8), dp(4), dp(8), dp(4))
        KeyHaptic.bindClick(this) { onPick(item) }
    }
}
