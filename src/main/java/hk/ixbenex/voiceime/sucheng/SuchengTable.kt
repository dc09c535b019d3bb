/*
 * Turns `char TAB cangjie` rows into a code-to-characters table via `cangjieToSucheng`, optionally
 * reordering each code's characters by essay weights. A reverse index from character to codes is
 * derived once at construction.
 */
package hk.ixbenex.voiceime.sucheng

/**
 * Chinese characters by Sucheng (速成) input code, derived from Cangjie codes with
 * [cangjieToSucheng]. Single characters only.
 */
class SuchengTable internal constructor(private val byCode: Map<String, List<String>>) {

    private val byCharacter: Map<String, List<String>> = buildMap {
        // A character listed under several codes gathers all of them, in the iteration order of
        // [byCode].
        for ((code, chars) in byCode) for (c in chars) put(c, (get(c) ?: emptyList()) + code)
    }

    fun codesFor(character: String): List<String> = byCharacter[character] ?: emptyList()

    /** Characters for an exact code (lowercased). */
    fun lookup(code: String): List<String> {
        if (code.isEmpty()) return emptyList()
        return byCode[code.lowercase()] ?: emptyList()
    }

    companion object {
        /**
         * Builds the table from `char TAB cangjie` lines: single characters only, each code
         * keeps its characters in first-seen order without duplicates, then ordered by essay
         * weight (highest first) when [essayLines] yields any weights.
         */
        fun fromCangjieLines(
            cangjieLines: Iterable<String>,
            essayLines: Iterable<String> = emptyList(),
        ): SuchengTable {
            val byCode = LinkedHashMap<String, ArrayList<String>>()
            val charsByCode = HashMap<String, HashSet<String>>()
            for (line in cangjieLines) {
                val l = line.trim()
                if (l.isEmpty() || l.startsWith("#")) continue
                val tab = l.indexOf('\t')
                // Skips rows with no character before the tab or nothing after it.
                if (tab <= 0 || tab == l.length - 1) continue
                val char = l.substring(0, tab)
                // Columns after the second are ignored.
                val cangjie = l.substring(tab + 1).substringBefore('\t').lowercase()
                if (char.codePointCount(0, char.length) != 1) continue            // single chars only
                if (cangjie.isEmpty() || cangjie.any { it !in 'a'..'z' }) continue // codes must be a-z only
                val code = cangjieToSucheng(cangjie)
                // The per-code set rejects a repeat of the same character, so the ordered list
                // gets each character once, in first-seen order.
                if (charsByCode.getOrPut(code) { HashSet() }.add(char)) {
                    byCode.getOrPut(code) { ArrayList() }.add(char)
                }
            }
            val essayWeight = essayCharWeights(essayLines)
            if (essayWeight.isNotEmpty()) {
                // Characters without an essay weight count as 0; the stable sort keeps first-seen
                // order among equal weights.
                for (chars in byCode.values) chars.sortByDescending { essayWeight[it] ?: 0 }
            }
            return SuchengTable(byCode)
        }
    }
}

/*
 * Reads `char TAB weight` rows into a map that keeps each single character's highest weight.
 */

/**
 * `char -> weight` from essay lines (`char TAB weight`), keeping the highest weight per
 * single character. Used to rank characters that share a code.
 */
internal fun essayCharWeights(lines: Iterable<String>): Map<String, Int> {
    val weights = HashMap<String, Int>()
    for (line in lines) {
        val l = line.trim()
        if (l.isEmpty() || l.startsWith("#")) continue
        val tab = l.indexOf('\t')
        if (tab <= 0 || tab == l.length - 1) continue
        val w = l.substring(0, tab)
        if (w.codePointCount(0, w.length) != 1) continue
        // Rows with a non-numeric weight are skipped.
        val ew = l.substring(tab + 1).substringBefore('\t').toIntOrNull() ?: continue
        val prev = weights[w]
        // A character seen again keeps only its larger weight; rows 5 then 9 give 9.
        if (prev == null || ew > prev) weights[w] = ew
    }
    return weights
}
