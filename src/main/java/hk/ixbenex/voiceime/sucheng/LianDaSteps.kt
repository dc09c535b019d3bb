/*
 * Builds, for every start position in a key run, the steps a decoder may take: single characters
 * for two-key or one-key codes, built-in phrase matches and the user's own phrases. Scores put
 * each character well below zero and give longer phrases bonuses. Covering keys with a phrase
 * therefore beats chaining single characters.
 */
package hk.ixbenex.voiceime.sucheng

import hk.ixbenex.voiceime.ime.USER_PHRASE_WORD_MAX
import hk.ixbenex.voiceime.ime.USER_PHRASE_WORD_MIN
import hk.ixbenex.voiceime.ime.UserPhrase
import hk.ixbenex.voiceime.ime.isCjkToken

private const val CHARACTER_COST = 240

/** Per-position candidate steps; backing table for [decodeSuchengLianDaChoices]. */
fun lianDaSteps(
    key: String,
    table: SuchengTable,
    userFreq: Map<String, Int>,
    phrases: SuchengPhrases,
    userPhrases: List<UserPhrase>,
    topPerCode: Int,
): Array<List<LianDaStep>> {
    val charsPerCode = HashMap<String, List<String>>()
    // Memoises ranked, truncated lookups per code, so the hasFullPair check and the step loop
    // share one table lookup.
    fun lookupCode(pairCode: String): List<String> = charsPerCode.getOrPut(pairCode) {
        rankSuchengChars(table.lookup(pairCode), userFreq, pairCode).take(topPerCode)
    }
    return Array(key.length) { start ->
        val steps = mutableListOf<LianDaStep>()
        val pairCode = key.substring(start, (start + 2).coerceAtMost(key.length))
        val hasFullPair = pairCode.length == 2 && lookupCode(pairCode).isNotEmpty()
        for (len in 2 downTo 1) {
            if (start + len > key.length) continue
            val code = key.substring(start, start + len)
            lookupCode(code).forEachIndexed { rank, word ->
                // A single key is penalised when a full two-key code is available at this position.
                val shortPenalty = if (len == 1 && hasFullPair) 12 else 0
                // With topPerCode 6, rank 0 scores 24 - 240 = -216 and rank 5 scores -236; a
                // one-key fallback beside a full pair loses 12 more.
                steps += LianDaStep(len, word, (topPerCode - rank) * 4 - CHARACTER_COST - shortPenalty)
            }
        }
        phrases.matchingAt(key, start, topPerCode).forEach { m ->
            steps += LianDaStep(m.codeLength, m.word, phraseScore(topPerCode, m.word, m.weight))
        }
        val seenUser = HashSet<Pair<String, String>>()
        // Counts user phrases per code length, so each length adds at most topPerCode steps;
        // walking the list reversed favours its later entries.
        val countByLen = IntArray(key.length - start + 1)
        for (entry in userPhrases.asReversed()) {
            val len = entry.enc.length
            // Skips codes shorter than three keys or longer than what remains of the run.
            if (len < 3 || len >= countByLen.size || countByLen[len] >= topPerCode) continue
            if (key.regionMatches(start, entry.enc, 0, len)
                && isCjkToken(entry.word)
                && entry.word.codePointCount(0, entry.word.length) in USER_PHRASE_WORD_MIN..USER_PHRASE_WORD_MAX
                && seenUser.add(entry.enc to entry.word)
            ) {
                countByLen[len]++
                steps += LianDaStep(len, entry.word, phraseScore(topPerCode, entry.word, 100000000))
            }
        }
        steps
    }
}

private fun phraseScore(topPerCode: Int, word: String, weight: Int): Int {
    val chars = word.codePointCount(0, word.length)
    // Adds twice the floor of log2 of a positive weight, so weight 1000 gives 9 * 2 = 18.
    val freqBonus = if (weight > 0) (31 - Integer.numberOfLeadingZeros(weight)) * 2 else 0
    // With topPerCode 6, a two-character phrase scores 2 * (24 - 240) + 80 = -352 before its
    // bonus, against -432 for the two best single characters.
    return chars * (topPerCode * 4 - CHARACTER_COST) +
        (chars - 1) * 80 +
        (chars - 2).coerceAtLeast(0) * 40 +
        freqBonus
}
