/*
 * Shows word and stroke suggestions in a horizontal strip, with a fixed more/less button at the
 * end that opens a panel holding every candidate. show stores the glyph-filtered list and the pick
 * callback, then render rebuilds the strip. render also runs again when the container width or
 * text size changes, and after setVisible(true). Chips are measured once so compactMixedCandidates
 * can decide whether the more button is needed, and those same views are then reused in the row.
 * The scroll position survives re-renders unless the candidate list changes.
 */
package hk.ixbenex.voiceime.keyboard

import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.View
import android.view.View.MeasureSpec
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import hk.ixbenex.voiceime.R
import hk.ixbenex.voiceime.ime.CandidateKind
import hk.ixbenex.voiceime.ime.SuggestChip
import hk.ixbenex.voiceime.ime.candidateStripItems
import hk.ixbenex.voiceime.ime.compactMixedCandidates
import hk.ixbenex.voiceime.ime.readableStrokeCandidates

class EnglishSuggestBar(
    private val scroll: HorizontalScrollView,
    private val row: LinearLayout,
    private val idleTools: View,
    expanded: FrameLayout,
) {
    /**
     * The scroll view's parent must be a FrameLayout: the more button is added to it, and its
     * width drives the layout.
     */
    private val container = scroll.parent as FrameLayout
    private val density = row.resources.displayMetrics.density
    /**
     * This throwaway TextView only supplies a Paint, which is used to test which glyphs the font
     * can draw.
     */
    private val glyphPaint = TextView(row.context).paint
    private val panel = CandidateMorePanel(expanded)
    private val more = TextView(row.context).apply {
        gravity = Gravity.CENTER
        textSize = 13f
        setTextColor(context.getColor(R.color.ime_text))
        setBackgroundResource(R.drawable.ime_key_bg)
        setText(R.string.candidates_more)
        contentDescription = context.getString(R.string.candidates_more)
        visibility = View.GONE
    }.also {
        // The button is 40dp wide and pinned to the end of the container, over the strip. When the
        // button shows, render gives the scroll view a matching end margin.
        container.addView(it, FrameLayout.LayoutParams(dp(40), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.END))
    }
    private var allItems: List<SuggestChip> = emptyList()
    private var pick: (SuggestChip) -> Unit = {}
    /**
     * This is false after setVisible(false). While it is false, render and any queued scroll
     * restore do nothing.
     */
    private var visible = true
    /**
     * The scroll offset a render should restore: 0 jumps to the start, and null keeps the current
     * scrollX.
     */
    private var pendingScrollX: Int? = null
    /**
     * Each render and each hide increments this, so only the newest queued scroll restore runs.
     */
    private var renderGeneration = 0
    var textSp: Float = 16f
        set(value) { if (field != value) { field = value; render() } }

    init {
        // The overflow split depends on the width, so a resize has to re-render. Changes that only
        // affect height are ignored.
        container.addOnLayoutChangeListener { _, left, _, right, _, oldLeft, _, oldRight, _ ->
            if (right - left != oldRight - oldLeft) render()
        }
        KeyHaptic.bindClick(more) {
            if (panel.isOpen()) {
                collapseMore()
            } else {
                // The panel gets every item, not only the ones in the strip. Picking there closes
                // the panel before the callback runs.
                panel.show(allItems, textSp) {
                    collapseMore()
                    pick(it)
                }
                more.setText(R.string.candidates_less)
                more.contentDescription = row.context.getString(R.string.candidates_less)
            }
        }
    }

    private fun dp(value: Int) = (value * density).toInt()

    fun collapseMore() {
        panel.hide()
        more.setText(R.string.candidates_more)
        more.contentDescription = row.context.getString(R.string.candidates_more)
    }

    fun show(candidates: List<SuggestChip>, onPick: (SuggestChip) -> Unit) {
        // textSp is in sp, so it is scaled to pixels to match the chips before glyphs are checked.
        glyphPaint.textSize = textSp * row.resources.displayMetrics.scaledDensity
        val readable = candidates.readableStrokeCandidates(glyphPaint::hasGlyph)
        // A new list starts scrolled to the left, while re-showing an equal list keeps the current
        // position.
        if (readable != allItems) pendingScrollX = 0
        allItems = readable
        pick = onPick
        visible = true
        render()
    }

    private fun render() {
        if (!visible) return
        val generation = ++renderGeneration
        // This is read before removeAllViews, because removing the views can shrink the content
        // and clamp scrollX.
        val targetScroll = pendingScrollX ?: scroll.scrollX
        row.removeAllViews()
        if (allItems.isEmpty()) {
            more.visibility = View.GONE
            collapseMore()
            scroll.visibility = View.GONE
            idleTools.visibility = View.VISIBLE
            return
        }
        idleTools.visibility = View.GONE
        scroll.visibility = View.VISIBLE
        val width = (container.width - container.paddingLeft - container.paddingRight).coerceAtLeast(0)
        // Before the first layout the width is 0; the layout listener renders again once the width
        // is known.
        if (width == 0) {
            more.visibility = View.GONE
            return
        }
        val views = HashMap<SuggestChip, TextView>()
        // Each chip costs its measured width plus the 4dp end margin set in chip, and 40dp is the
        // room kept for the more button. For example, a chip measuring 60px at density 2 costs
        // 68px.
        val split = compactMixedCandidates(allItems, width, dp(40)) { item ->
            val view = views.getOrPut(item) {
                chip(item).also {
                    it.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(container.height.coerceAtLeast(dp(40)), MeasureSpec.EXACTLY))
                }
            }
            view.measuredWidth + dp(4)
        }
        more.visibility = if (split.hasMore) View.VISIBLE else View.GONE
        val scrollMargin = if (split.hasMore) dp(40) else 0
        (scroll.layoutParams as FrameLayout.LayoutParams).let { layout ->
            if (layout.marginEnd != scrollMargin) {
                layout.marginEnd = scrollMargin
                scroll.layoutParams = layout
            }
        }
        if (!split.hasMore) collapseMore()
        else if (panel.isOpen()) panel.show(allItems, textSp) { collapseMore(); pick(it) }
        // Chips built during measuring are reused; only items the measuring pass never asked for
        // are built here.
        candidateStripItems(allItems).forEach { row.addView(views.remove(it) ?: chip(it)) }
        // This is kept until the posted scroll runs, so a render that happens before then restores
        // the same target rather than the interim scrollX.
        pendingScrollX = targetScroll
        scroll.post {
            // The restore is dropped if a newer render or a hide happened in between.
            if (visible && generation == renderGeneration) {
                pendingScrollX = null
                scroll.scrollTo(targetScroll, 0)
            }
        }
    }

    private fun chip(item: SuggestChip) = TextView(row.context).apply {
        // Stroke candidates get a trailing marker drawn at 0.6 size. For text "ab" the label is
        // "ab 筆", and the span covers offsets 2 to 4, which are the space and the marker.
        val label = if (item.kind == CandidateKind.Stroke) "${item.text} 筆" else item.text
        text = if (item.kind == CandidateKind.Stroke) {
            SpannableString(label).apply {
                setSpan(RelativeSizeSpan(0.6f), item.text.length, label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        } else label
        candidateLook(item)
        textSize = textSp
        maxLines = 1
        // Original-kind items are capped at 96dp wide and end with an ellipsis.
        if (item.kind == CandidateKind.Original) {
            maxWidth = dp(96)
            ellipsize = TextUtils.TruncateAt.END
        }
        setBackgroundResource(R.drawable.ime_key_bg)
        setPadding(dp(8), dp(4), dp(8), dp(4))
        gravity = Gravity.CENTER
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT).apply {
            marginEnd = dp(4)
        }
        KeyHaptic.bindClick(this) { pick(item) }
    }

    fun setVisible(value: Boolean) {
        visible = value
        // Hiding also clears the items and hides the idle tools. After setVisible(true), the empty
        // list shows the idle tools until show is called again.
        if (!value) {
            renderGeneration++
            pendingScrollX = null
            collapseMore()
            allItems = emptyList()
            more.visibility = View.GONE
            row.removeAllViews()
            scroll.visibility = View.GONE
            idleTools.visibility = View.GONE
        } else render()
    }
}

/** The candidate's spoken label and colour, shared by the strip and the More panel. */
internal fun TextView.candidateLook(item: SuggestChip) {
    contentDescription = if (item.kind == CandidateKind.Stroke) {
        context.getString(R.string.stroke_candidate_cd, item.text)
    } else item.text
    // Remembered and stroke items share one colour, and that colour takes priority over the
    // learned colour.
    setTextColor(context.getColor(when {
        item.remember || item.kind == CandidateKind.Stroke -> R.color.ime_mic_idle
        item.learned -> R.color.ime_text_learned
        else -> R.color.ime_text
    }))
}
