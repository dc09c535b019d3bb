/*
 * Builds a key label that may insert a styled hint between the first character and the line break
 * of a two-line label. It then squeezes that first line horizontally if it would overflow the key.
 * The fit uses the TextView's current width and paint, so an unmeasured key with width zero gets
 * no scaling.
 */
package hk.ixbenex.voiceime.keyboard

import android.graphics.Typeface
import android.text.Layout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.ScaleXSpan
import android.text.style.StyleSpan
import android.widget.TextView
import hk.ixbenex.voiceime.R

/**
 * Paints [key]'s label: the [base] text as-is, or — when [hint] is given and
 * [base] has its line break right after the first character — with [hint]
 * inserted after that first character in a smaller, bold, coloured style.
 * `null` restores the plain label.
 */
fun setStrokeKeyLabel(key: TextView, base: String, hint: String?) {
    // "A\nb" qualifies because its break is at index 1. "AB\nc" does not, so its hint is dropped
    // and the plain text is shown.
    if (hint == null || base.indexOf('\n') != 1) {
        key.text = base
        return
    }
    val label = SpannableStringBuilder(base).apply {
        insert(1, hint)
        // The range [1, hintEnd) covers exactly the inserted hint, so the first glyph at index 0
        // keeps the base style.
        val hintEnd = 1 + hint.length
        setSpan(
            RelativeSizeSpan(0.85f), 1, hintEnd,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        setSpan(
            StyleSpan(Typeface.BOLD), 1, hintEnd,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        setSpan(
            ForegroundColorSpan(key.context.getColor(R.color.ime_mic_idle)),
            1, hintEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
    }
    // The first line (glyph plus hint) can be wider than the key; shrink it
    // horizontally to fit the key's content width.
    val contentWidth = key.width - key.compoundPaddingLeft - key.compoundPaddingRight
    // The measurement spans the glyph and the hint, stopping before the line break.
    val strokeWidth = Layout.getDesiredWidth(
        label, 0, 1 + hint.length, key.paint,
    )
    // Keeps a 2 px margin, and never drops below 1 so the scale factor stays positive.
    val fit = (contentWidth - 2f).coerceAtLeast(1f)
    // With content width 50, fit is 48. A measured width of 60 then gets ScaleXSpan(0.8) over the
    // glyph and hint.
    if (contentWidth > 0 && strokeWidth > fit) {
        label.setSpan(
            ScaleXSpan(fit / strokeWidth), 0, 1 + hint.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
    }
    key.text = label
}
