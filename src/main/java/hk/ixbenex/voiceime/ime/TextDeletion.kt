/*
 * Measures how many UTF-16 chars one Delete removes from the end of text, using a root-locale
 * character BreakIterator.
 */
package hk.ixbenex.voiceime.ime

import java.text.BreakIterator
import java.util.Locale

/**
 * Returns the UTF-16 length of the logical text unit immediately before the end of [before].
 * Surrogate pairs are removed together so emoji are not split by one Delete.
 */
internal fun previousCharacterLength(before: String): Int {
    if (before.isEmpty()) return 0

    val boundaries = BreakIterator.getCharacterInstance(Locale.ROOT).also { it.setText(before) }
    // The cursor is clamped at zero, so a negative result cannot give a length longer than the
    // text.
    var cursor = boundaries.preceding(before.length).coerceAtLeast(0)
    if (
        cursor > 0 &&
        cursor < before.length &&
        before[cursor].isLowSurrogate() &&
        before[cursor - 1].isHighSurrogate()
    ) {
        // If the boundary falls between a high and a low surrogate, the cursor steps back so both
        // halves are deleted.
        cursor -= 1
    }
    return before.length - cursor
}
