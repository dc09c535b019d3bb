/*
 * Builds an in-memory index mapping every lowercase word prefix to a capped, file-ordered list of
 * words, then serves capped completions from it. `fromLines` does all the work once up front, so
 * `suggestions` is a single map lookup.
 */
package hk.ixbenex.voiceime.ime

/**
 * Prefix-indexed English dictionary used for on-letter-key English predictions.
 *
 * Earlier lines rank higher; `getOrPut` keeps insertion order, so each prefix
 * list stays in file order.
 */
class EnglishDict(
    private val byPrefix: Map<String, List<String>>,
) {
    /** Ranked completions for [prefix]; file order first. Empty if [prefix] is blank or unknown. */
    fun suggestions(prefix: String, limit: Int = SUGGEST_LIMIT): List<String> {
        if (prefix.isEmpty()) return emptyList()
        // Keys are lowercased when the index is built, so a caller must lowercase the prefix first
        // or mixed-case input finds nothing.
        val hits = byPrefix[prefix] ?: return emptyList()
        // Lists built by `fromLines` already hold at most `SUGGEST_LIMIT` (24) words, so with the
        // default limit this only trims when a smaller limit is passed.
        return if (hits.size <= limit) hits else hits.subList(0, limit)
    }

    companion object {
        const val SUGGEST_LIMIT = 24

        /**
         * Build the index from a one-word-per-line stream. Blank lines and lines
         * starting with `#` are skipped.
         */
        fun fromLines(lines: Iterable<String>): EnglishDict {
            val map = HashMap<String, ArrayList<String>>()
            // Keep only the first (best-ranked) occurrence of each word.
            val seen = HashSet<String>()
            for (raw in lines) {
                val word = raw.trim().lowercase()
                if (word.isEmpty() || word.startsWith("#")) continue
                if (!seen.add(word)) continue // already indexed at its best rank
                // Each word goes under all of its prefixes, itself included: "cat" lands under
                // "c", "ca" and "cat". A prefix whose list is already full drops later words, but
                // those words still reach their longer prefixes.
                for (i in 1..word.length) {
                    map.getOrPut(word.substring(0, i)) { ArrayList() }
                        .let { list -> if (list.size < SUGGEST_LIMIT) list.add(word) }
                }
            }
            return EnglishDict(map)
        }
    }
}
