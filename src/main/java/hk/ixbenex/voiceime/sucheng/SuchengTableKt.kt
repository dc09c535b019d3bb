/*
 * Reads `char TAB weight` rows into a map that keeps each single character's highest weight.
 */
@file:JvmName("SuchengTableKt")

package hk.ixbenex.voiceime.sucheng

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
