/*
 * Learned follow-ups (lian-da follows): after a Chinese pick, the words the user has picked right
 * after it before. A pair is stored in the user frequency map under userFreqKey(prev, next), so
 * prev must be a valid frequency code (1 to 6 ideographs). afterLianDaSuggestions puts the learned
 * follows ahead of the association table and opens an association draft, so the next pick takes
 * the association path.
 */
package hk.ixbenex.voiceime.ime

import hk.ixbenex.voiceime.sucheng.SuchengAssoc
import hk.ixbenex.voiceime.sucheng.userFreqKey

/** A token that can head or end a follow pair: 1 to 6 ideographs, as isUserFreqCode accepts. */
fun isLianDaFollowToken(text: String): Boolean =
    isCjkToken(text) && text.codePointCount(0, text.length) in 1..6

fun shouldLearnLianDaFollow(prev: String, next: String): Boolean =
    isLianDaFollowToken(prev) && isLianDaFollowToken(next)

/** The words learned after [phrase], most picked first; ties keep word order. */
fun lookupLianDaFollows(userFreq: Map<String, Int>, phrase: String): List<String> {
    if (phrase.isEmpty()) return emptyList()
    val head = userFreqKey(phrase, "")
    return userFreq.entries
        .filter { it.key.startsWith(head) && it.key.length > head.length && it.value > 0 }
        .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
        .map { it.key.substring(head.length) }
}

/**
 * Follow-ups of a just-picked [phrase]: learned follows first, then the association table, without
 * repeats. The draft is active whenever there is something to show, else inactive.
 */
fun afterLianDaSuggestions(
    phrase: String,
    assoc: SuchengAssoc,
    userFreq: Map<String, Int>,
): Pair<AssocDraft, List<String>> {
    val learned = lookupLianDaFollows(userFreq, phrase)
    val table = decideAssocStart(phrase, assoc, userFreq).second
    val items = LinkedHashSet(learned + table).toList()
    if (items.isEmpty()) return AssocDraft() to emptyList()
    return AssocDraft(lastCodePoints(phrase, 2), 1) to items
}
