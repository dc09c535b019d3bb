/*
 * Builds the selection copy button in code, with every size given in dp and converted through the
 * display density. Once all styling is set, the label is measured and minWidth is raised to fit
 * it, so a longer label widens the button past its 112 dp floor.
 */
package hk.ixbenex.voiceime.keyboard

import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.TextView

import hk.ixbenex.voiceime.R

import kotlin.math.ceil
import kotlin.math.max

/**
 * Builds the selection-mode copy button as a programmatic `TextView`.
 * The `android.R.string.copy` label doubles as the content description, and
 * a tap calls [onCopy]. The button sizes itself to its label plus padding,
 * with a copy glyph as compound drawable, a white label and a 112×48 dp
 * minimum footprint.
 */
fun selectionCopyButton(
  root: View,
  onCopy: () -> Unit,
): TextView {
  val ctx = root.context
  val density = ctx.resources.displayMetrics.density
  return TextView(ctx).apply {
    setText(android.R.string.copy)
    contentDescription = text
    setTextColor(ctx.getColor(android.R.color.white))
    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    textSize = 16f
    gravity = Gravity.CENTER
    isSingleLine = true
    minWidth = dp(density, 112)
    minHeight = dp(density, 48)
    setPadding(dp(density, 20), dp(density, 8), dp(density, 20), dp(density, 8))
    setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_copy, 0, 0, 0)
    compoundDrawablePadding = dp(density, 8)
    setBackgroundResource(R.drawable.ime_copy_bg)
    // Self-measure: the natural footprint is the label plus its compound padding.
    val natural =
      ceil(
        (
          paint.measureText(text.toString()) + compoundPaddingLeft +
            compoundPaddingRight + dp(density, 4)
        ).toDouble(),
      ).toInt()
    // At density 2 the floor is 224 px. A 200 px label plus 40 px padding on each side, the glyph
    // with its 16 px gap, and 8 px of slack exceeds that floor, so the measured width wins.
    minWidth = max(minWidth, natural)
    isFocusable = true
    KeyHaptic.bindClick(this) { onCopy() }
  }
}

/**
 * Truncates toward zero: 112 dp at density 1.5 is 168 px, and 4 dp at 0.75 is 3 px.
 */
private fun dp(
  density: Float,
  value: Int,
): Int = (value * density).toInt()
