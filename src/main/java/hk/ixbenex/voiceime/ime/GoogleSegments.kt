/*
 * Accumulates trimmed final segments. It compares each new cumulative result against them with
 * whitespace ignored, to extract only the unseen suffix.
 */
package hk.ixbenex.voiceime.ime

/** Joins finalized Google recognition segments. */
class GoogleSegments {
    private val parts = mutableListOf<String>()

    val text: String get() = parts.joinToString(separator = "")

    fun add(value: String) {
        if (value.isNotBlank()) parts += value.trim()
    }

    fun clear() = parts.clear()

    /**
     * Returns the new final suffix for cumulative or overlapping Google results, or null when
     * [value] is already committed.
     */
    fun terminal(value: String?): String? {
        val next = value?.trim()?.takeIf(String::isNotEmpty) ?: return null
        val compactNext = next.filterNot(Char::isWhitespace)
        val compactText = text.filterNot(Char::isWhitespace)
        if (compactText.isEmpty()) return next
        // Returns null when next equals everything joined or just the last segment, so repeats are
        // dropped.
        if (compactNext == compactText || compactNext == parts.last().filterNot(Char::isWhitespace)) return null
        if (!compactNext.startsWith(compactText)) return next

        // Counts non-space characters to find where the committed prefix ends. For example, text
        // 你好 and next 你好 世界 stop at index 1 and return 世界.
        var seen = 0
        next.forEachIndexed { i, c ->
            if (!c.isWhitespace()) seen++
            if (seen == compactText.length) {
                return next.substring(i + 1).trim().takeIf(String::isNotEmpty)
            }
        }
        return null
    }
}
