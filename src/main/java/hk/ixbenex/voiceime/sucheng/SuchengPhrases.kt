/*
 * Parses tab-separated phrase rows into lists keyed by the first three code letters, each list
 * sorted best-first by weight, and answers two kinds of query against them. `lookup` gives prefix
 * suggestions, while `matchingAt` finds exact codes anchored at an offset inside a longer key,
 * capped per code length. Neither query sorts anything, so both depend on `fromEncodedLines`
 * sorting before bucketing.
 */
package hk.ixbenex.voiceime.sucheng

/**
 * Sucheng (速成) phrase table. Encoded rows are
 *    `code TAB word TAB weight`
 * with a lowercase a-z code of at least 3 letters. Entries are bucketed by the first
 * 3 code letters, and each bucket is ordered by weight, highest first.
 */
class SuchengPhrases private constructor(private val byHead: Map<String, List<Entry>>) {

    private class Entry(val enc: String, val word: String, val weight: Int)

    /** Phrases whose whole code equals [key] starting at [start], at most [perLength]
     *  distinct words per code length. Only words of 2..6 CJK ideographs are returned;
     *  a (code length, word) pair is emitted once, at its highest weight. */
    internal fun matchingAt(key: String, start: Int, perLength: Int): List<Match> {
        /**
         * The key needs at least 3 letters from [start] to form a bucket head, so shorter tails
         * return nothing.
         */
        if (start < 0 || start + 3 > key.length || perLength <= 0) return emptyList()
        val head = key.substring(start, start + 3)
        val bucket = byHead[head] ?: return emptyList()

        // `counts` holds the words emitted so far per code length; `seen` dedups by
        // (length, word), and since the bucket is weight-desc the first hit is the best.
        val counts = IntArray(key.length - start + 1)
        val seen = HashSet<Pair<Int, String>>()
        val out = ArrayList<Match>()
        for (e in bucket) {
            val len = e.enc.length
            // Codes longer than the rest of the key are skipped, and so are lengths whose cap is
            // already reached.
            if (len >= key.length - start + 1 || counts[len] >= perLength) continue
            // The code must equal the key starting at [start].
            if (!key.regionMatches(start, e.enc, 0, len)) continue
            if (e.word.codePointCount(0, e.word.length) !in 2..6) continue
            // CJK Unified Ideographs only.
            if (!e.word.codePoints().allMatch { it in 0x4E00..0x9FFF }) continue
            // `add` returns false for a repeated (length, word) pair, so a later, lower-weighted
            // copy is dropped.
            if (!seen.add(len to e.word)) continue
            counts[len]++
            out += Match(len, e.word, e.weight)
        }
        return out
    }

    /** One stored phrase that matched: the length of its code, the word, and its weight. */
    data class Match(val codeLength: Int, val word: String, val weight: Int)

    /** All phrases whose code starts with [prefix] (≥3 letters, lowercased), in weight order.
     *  Deduped by word, capped at [SUGGEST_LIMIT]. */
    fun lookup(prefix: String): List<String> {
        // [byHead] buckets are keyed by the first 3 letters, so a shorter prefix finds nothing.
        if (prefix.length < 3) return emptyList()
        val p = prefix.lowercase()
        val bucket = byHead[p.substring(0, 3)] ?: return emptyList()
        val seen = ArrayList<String>(SUGGEST_LIMIT)
        for (e in bucket) {
            // The bucket only fixes the first 3 letters, so the full prefix is checked here;
            // "abcd" keeps "abcde" but not "abce".
            if (!e.enc.startsWith(p)) continue
            if (e.word in seen) continue
            seen.add(e.word)
            // Stops as soon as the limit is reached, so lower-weighted entries are never scanned.
            if (seen.size >= SUGGEST_LIMIT) break
        }
        return seen
    }

    companion object {
        /** Maximum number of words returned by [lookup]. */
        const val SUGGEST_LIMIT = 24
        val EMPTY = SuchengPhrases(emptyMap())

        fun fromEncodedLines(lines: Iterable<String>): SuchengPhrases {
            data class Hit(val enc: String, val word: String, val weight: Int)
            val hits = ArrayList<Hit>()
            for (line in lines) {
                val l = line.trim()
                if (l.isEmpty() || l.startsWith("#")) continue
                val tab = l.indexOf('\t')
                /**
                 * Skips rows with no tab and rows whose code column is empty.
                 */
                if (tab <= 0) continue
                val enc = l.substring(0, tab).lowercase()
                if (enc.length < 3 || enc.any { it !in 'a'..'z' }) continue   // codes must be a-z only
                val rest = l.substring(tab + 1)
                val tab2 = rest.indexOf('\t')
                val word: String
                val weight: Int
                if (tab2 > 0) {
                    word = rest.substring(0, tab2)
                    // Only the third column is read, and a weight that is not a number becomes 0.
                    weight = rest.substring(tab2 + 1).substringBefore('\t').toIntOrNull() ?: 0
                } else {
                    word = rest
                    weight = 0
                }
                if (word.isEmpty()) continue
                hits.add(Hit(enc, word, weight))
            }
            // The sort is stable, so equal weights keep file order, and bucketing below preserves
            // this order within each head.
            hits.sortByDescending { it.weight }
            val byHead = HashMap<String, ArrayList<Entry>>()
            for (h in hits) {
                byHead.getOrPut(h.enc.substring(0, 3)) { ArrayList() }
                    .add(Entry(h.enc, h.word, h.weight))
            }
            hits.clear()
            return SuchengPhrases(byHead)
        }
    }
}
