/*
 * Keeps per-user counts of chosen words under a code-tab-word key. parseUserFreq reads stored
 * lines into a map, and bumpUserFreq returns a copy of that map with one count raised and the
 * lowest entries evicted. rankSuchengChars reorders base candidates by these counts, and
 * formatUserFreq writes the map back in the line format parseUserFreq accepts.
 */
package hk.ixbenex.voiceime.sucheng

/*
 * User frequency learning for the Sucheng (速成) engine: a personal count of the
 * words the user selects for a given code, used to promote them in front of the
 * base candidate list.
 *
 * Storage: one entry per line, `code\tword\tcount`, lowercase codes, counts > 0.
 */

/** Overall entry cap; when exceeded, the lowest-count entry is dropped. */
const val USER_FREQ_CAP = 2000

/**
 * The key already holds the tab separator, so formatUserFreq can write key and count as one
 * storage line; lowercasing here makes lookups match the keys parseUserFreq builds.
 */
fun userFreqKey(code: String, word: String) = "${code.lowercase()}\t$word"

/**
 * A valid code is at most 32 chars and either lowercase a–z only, or
 * 1 to 6 CJK unified ideographs (U+4E00..U+9FFF).
 */
fun isUserFreqCode(code: String): Boolean {
    if (code.isEmpty() || code.length > 32) return false
    if (code.all { it in 'a'..'z' }) return true
    var count = 0
    var i = 0
    while (i < code.length) {
        val cp = code.codePointAt(i)
        // Each code point must lie in the ideograph block, and charCount lets a surrogate pair be
        // read as one code point, which is then rejected.
        if (cp < 0x4E00 || cp >= 0xA000) return false
        if (++count > 6) return false
        i += Character.charCount(cp)
    }
    return count in 1..6
}

/** Parse a user-frequency string into a map keyed by `code\tword`. */
fun parseUserFreq(text: String): Map<String, Int> {
    if (text.isEmpty()) return emptyMap()
    val out = HashMap<String, Int>()
    for (raw in text.lineSequence()) {
        val line = raw.trim()
        if (line.isEmpty() || line.startsWith("#")) continue
        val tab1 = line.indexOf('\t')
        if (tab1 <= 0 || tab1 == line.lastIndex) continue
        val tab2 = line.indexOf('\t', tab1 + 1)
        // Requires a second tab, a non-empty word between the two tabs, and at least one character
        // after the second tab for the count.
        if (tab2 <= tab1 + 1 || tab2 == line.lastIndex) continue
        val code = line.substring(0, tab1).lowercase()
        if (!isUserFreqCode(code)) continue
        val word = line.substring(tab1 + 1, tab2)
        if (word.isEmpty()) continue
        // Only the field before any further tab is read; for example ab, 字, 3, x yields 3, while a
        // non-numeric or overflowing count drops the line.
        val count = line.substring(tab2 + 1).substringBefore('\t').toIntOrNull() ?: continue
        if (count <= 0) continue
        // Duplicate keys keep the highest count.
        out.merge(userFreqKey(code, word), count) { a, b -> maxOf(a, b) }
    }
    return out
}

/** Serialize to a tab-separated string, hottest first, ties ordered by key. */
fun formatUserFreq(counts: Map<String, Int>): String {
    if (counts.isEmpty()) return ""
    // Breaking ties by key keeps output stable for equal maps; for example counts 2, 5, 2 come out
    // as 5, then the two 2s in key order.
    val ordered = counts.entries.sortedWith(
        compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key },
    )
    return ordered.joinToString("\n") { "${it.key}\t${it.value}" }
}

/**
 * Bump one entry (create at 1) and evict the lowest-count entries down to [cap].
 * Always returns a NEW map (never mutates [counts]). The just-bumped entry is
 * never the eviction victim.
 */
fun bumpUserFreq(
    counts: Map<String, Int>,
    code: String,
    word: String,
    cap: Int = USER_FREQ_CAP,
): Map<String, Int> {
    val key = userFreqKey(code, word)
    val out = HashMap<String, Int>(counts)
    out[key] = (out[key] ?: 0) + 1
    // This loops because the input may already be over the cap, and each pass removes one entry.
    while (out.size > cap) {
        var victim: String? = null
        var min = Int.MAX_VALUE
        for ((k, v) in out) {
            if (k == key) continue // never evict the entry we just reinforced
            // Deterministic: lowest count; tie → lexicographically smallest key.
            if (v < min || (v == min && victim != null && k < victim)) {
                min = v
                victim = k
            }
        }
        // For example, with cap 2 and {a:1, b:1}, bumping c adds c:1 and evicts a; if only the
        // bumped key remains, victim stays null and the loop stops.
        out.remove(victim ?: break)
    }
    return out
}

/**
 * Order [base] for [code] by learned count, highest first; entries with equal
 * counts keep their original base order. This function neither filters nor
 * validates [base]. Pure.
 */
fun rankSuchengChars(
    base: List<String>,
    counts: Map<String, Int>,
    code: String,
): List<String> {
    if (base.isEmpty() || counts.isEmpty()) return base
    // The index tie-break keeps base order: base [甲, 乙, 丙] with only 乙 at count 2 gives [乙, 甲, 丙].
    return base.withIndex()
        .sortedWith(
            compareByDescending<IndexedValue<String>> { counts[userFreqKey(code, it.value)] ?: 0 }
                .thenBy { it.index },
        )
        .map { it.value }
}
