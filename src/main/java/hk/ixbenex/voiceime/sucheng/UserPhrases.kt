/*
 * Reads and writes the user's learned phrases. parseUserPhrases validates each line, lowercases
 * its enc and keeps only the first of any repeated enc/word pair, while formatUserPhrases writes
 * enc and word back as the two columns parseUserPhrases reads.
 */
package hk.ixbenex.voiceime.sucheng

import hk.ixbenex.voiceime.ime.UserPhrase
import hk.ixbenex.voiceime.ime.isCjkToken

/*
 * Parsing and serialization for the user's local learned phrases.
 *
 * Storage: one entry per line, `<enc><TAB><word>`; any further tab-separated
 * fields are ignored on read.
 */

/**
 * Parse a local-dictionary string into a `UserPhrase` list in first-appearance
 * order. Rows need a lowercase a–z `enc` of at least 3 chars and a CJK word;
 * duplicate `enc`/word pairs are dropped.
 */
fun parseUserPhrases(text: String): List<UserPhrase> {
    if (text.isEmpty()) return emptyList()
    val out = mutableListOf<UserPhrase>()
    val seen = HashSet<String>()
    for (raw in text.lineSequence()) {
        val line = raw.trim()
        if (line.isEmpty() || line.startsWith("#")) continue

        val mainTab = line.indexOf('\t')
        if (mainTab <= 0 || mainTab == line.lastIndex) continue

        val encRaw = line.substring(0, mainTab)
        // Uppercase enc is accepted and folded, so ABC and abc rows count as one pair; the length
        // and letter checks run on the folded form.
        val encLower = encRaw.lowercase()
        if (encLower.length < 3) continue
        if (!encLower.all { it in 'a'..'z' }) continue

        val rest = line.substring(mainTab + 1)
        val word = rest.substringBefore('\t')
        if (word.isEmpty() || !isCjkToken(word)) continue
        // The first row wins and later duplicates are skipped, so the output follows
        // first-appearance order.
        if (!seen.add("$encLower\t$word")) continue
        out.add(UserPhrase(encLower, word))
    }
    return out
}

/** Serialize to a 2-column tab-separated string, insertion order preserved. */
fun formatUserPhrases(entries: List<UserPhrase>): String {
    if (entries.isEmpty()) return ""
    return entries.joinToString("\n") { "${it.enc}\t${it.word}" }
}
