/*
 * Decodes a continuous run of Sucheng keys into ranked multi-character candidates. lianDaSteps
 * supplies the candidate steps for each start position. A beam over key positions extends paths by
 * those steps and adds association boosts from SuchengAssoc, while rankPaths dedupes and orders
 * the paths at each position. decodeSuchengLianDa keeps only the top choice.
 */
package hk.ixbenex.voiceime.sucheng

import hk.ixbenex.voiceime.ime.UserPhrase

const val LIAN_DA_MAX_CODE_LENGTH = 64
const val LIAN_DA_TOP_PER_CODE = 6
const val LIAN_DA_BEAM = 32
const val LIAN_DA_LIMIT = 10

/** Split a run of Sucheng keys into two-letter codes (one per character). */
fun segmentSuchengCodes(prefix: String): List<String> {
    val run = prefix.lowercase()
    if (run.isEmpty() || !run.all { it in 'a'..'z' }) return emptyList()
    return run.chunked(2)
}

/** Beam-search decode of a continuous Sucheng key run into ranked multi-character candidates, up to [limit]. */
fun decodeSuchengLianDaChoices(
    prefix: String,
    table: SuchengTable,
    userFreq: Map<String, Int> = emptyMap(),
    phrases: SuchengPhrases = SuchengPhrases.EMPTY,
    userPhrases: List<UserPhrase> = emptyList(),
    assoc: SuchengAssoc = SuchengAssoc.EMPTY,
    topPerCode: Int = LIAN_DA_TOP_PER_CODE,
    beamWidth: Int = LIAN_DA_BEAM,
    limit: Int = LIAN_DA_LIMIT,
): List<String> {
    // Runs shorter than three keys or longer than the cap, and non-positive tuning values, give no
    // candidates.
    if (prefix.length !in (3..LIAN_DA_MAX_CODE_LENGTH) || topPerCode <= 0 || beamWidth <= 0 || limit <= 0) return emptyList()
    val run = prefix.lowercase()
    if (!run.all { it in 'a'..'z' }) return emptyList()
    val stepsByStart = lianDaSteps(run, table, userFreq, phrases, userPhrases, topPerCode)
    // beams[i] collects paths that have consumed exactly i keys; every step moves forward, so each
    // index is complete before the loop reaches it.
    val beams = Array(run.length + 1) { mutableListOf<LianDaPath>() }
    beams[0].add(LianDaPath("", 0))
    for (pos in run.indices) {
        val frontier = rankPaths(beams[pos]).take(beamWidth)
        // Cleared once the survivors are copied into frontier, since no later step writes back to
        // this position.
        beams[pos].clear()
        for (path in frontier) {
            // Reads the last code point, so a character stored as a surrogate pair is looked up
            // whole.
            val prevChar = if (path.word.isEmpty()) "" else String(Character.toChars(path.word.codePointBefore(path.word.length)))
            val suggested = assoc.lookup(prevChar)
            for (step in stepsByStart[pos]) {
                // Favour steps whose first character is an association of the previous character.
                val assocBoost = if (String(Character.toChars(step.word.codePointAt(0))) in suggested) 20 else 0
                beams[pos + step.codeLength].add(
                    LianDaPath(path.word + step.word, path.score + step.score + assocBoost)
                )
            }
        }
    }
    // Only paths that consumed the whole run and hold at least two characters are returned.
    return rankPaths(beams.last())
        .filter { it.word.codePointCount(0, it.word.length) >= 2 }
        .take(limit)
        .map { it.word }
}

/**
 * Keeps the best score per distinct word, then sorts high to low; the sort is stable, so ties keep
 * first-seen order.
 */
private fun rankPaths(paths: List<LianDaPath>): List<LianDaPath> =
    paths.groupBy { it.word }
        .map { (_, group) -> group.maxBy { it.score } }
        .sortedByDescending { it.score }

fun decodeSuchengLianDa(
    prefix: String,
    table: SuchengTable,
    userFreq: Map<String, Int> = emptyMap(),
): String? = decodeSuchengLianDaChoices(prefix, table, userFreq).firstOrNull()
