/*
 * Sizes the emoji grid from the overlay height. For example, 900 px at density 3 is 300 dp; taking
 * away 40 and 42 leaves 218, and 218/56 ≈ 3.89 rows. A non-positive height or density gives 3.5
 * rows.
 */
package hk.ixbenex.voiceime.ime

const val EMOJI_TARGET_CELL_DP = 56f
const val EMOJI_CATEGORY_HEADER_DP = 42f
const val EMOJI_OVERLAY_HEADER_DP = 40f

fun emojiGridSpec(overlayHeightPx: Int, density: Float): EmojiGridSpec {
  if (overlayHeightPx <= 0 || density <= 0f) return EmojiGridSpec(columns = 7, rows = 3.5f)

  val visibleHeightDp = overlayHeightPx / density
  val gridHeightDp = visibleHeightDp - EMOJI_OVERLAY_HEADER_DP - EMOJI_CATEGORY_HEADER_DP
  val rows = (gridHeightDp / EMOJI_TARGET_CELL_DP).coerceIn(2.8f, 4.2f)
  return EmojiGridSpec(columns = 7, rows = rows)
}
