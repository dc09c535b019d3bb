/*
 * These functions build a draft of code and character parts into one encoding and one word, decide
 * whether to offer saving that word, and keep saved phrases in a capped list. None of them mutates
 * its input: each returns a new draft or list, or the same one when validation fails. Saved
 * entries feed userPhrasesLookup, whose results go into mergePhraseHits as the user list.
 */
package hk.ixbenex.voiceime.ime

import hk.ixbenex.voiceime.sucheng.SuchengPhrases
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedHashSet

// User phrase learning: the user collects chars (or phrases) with their codes
// into a draft and, when the official phrase table lacks the resulting word,
// is offered a 「記住」(Remember) chip. Saved entries are kept in a list capped
// at USER_PHRASE_CAP and their hits are placed ahead of official ones.

data class UserPhrase(
    val enc: String,
    val word: String,
)

const val REMEMBER_CHIP_TEXT = "記住"
const val USER_PHRASE_CAP = 500
const val USER_PHRASE_WORD_MIN = 2
const val USER_PHRASE_WORD_MAX = 6

/**
 * Codes are joined in order, so parts with codes "ab" and "c" give the encoding "abc".
 */
fun rememberEnc(draft: RememberDraft): String =
    draft.parts.joinToString("") { it.code.lowercase() }

fun rememberWord(draft: RememberDraft): String =
    draft.parts.joinToString("") { it.char }

fun clearRemember(): RememberDraft = RememberDraft()

/**
 * A part is kept only with a code of one or two letters and a single code point that passes
 * isCjkToken.
 */
fun appendRememberChar(draft: RememberDraft, code: String, char: String): RememberDraft {
    val c = code.lowercase()
    if (c.length !in 1..2 || !c.all { it in 'a'..'z' }) return draft
    if (char.codePointCount(0, char.length) != 1 || !isCjkToken(char)) return draft
    return RememberDraft(draft.parts + RememberPart(c, char))
}

/**
 * A phrase part needs a prefix of at least three letters and a word of two to six code points.
 */
fun appendRememberPhrase(draft: RememberDraft, prefix: String, word: String): RememberDraft {
    val p = prefix.lowercase()
    if (p.length < 3 || !p.all { it in 'a'..'z' }) return draft
    val n = word.codePointCount(0, word.length)
    if (n !in USER_PHRASE_WORD_MIN..USER_PHRASE_WORD_MAX || !isCjkToken(word)) return draft
    return RememberDraft(draft.parts + RememberPart(p, word))
}

/**
 * Counts code points rather than parts, so one four-character phrase part counts as four.
 */
fun rememberCharCount(draft: RememberDraft): Int =
    draft.parts.sumOf { it.char.codePointCount(0, it.char.length) }

fun shouldOfferRemember(
    draft: RememberDraft,
    officialHasWord: Boolean,
    alreadySaved: Boolean,
): Boolean {
    // Two single characters coded "a" and "b" pass this check but fail the next one, since their
    // encoding "ab" is shorter than three letters.
    if (rememberCharCount(draft) < USER_PHRASE_WORD_MIN) return false
    val e = rememberEnc(draft)
    if (e.length < 3 || !e.all { it in 'a'..'z' }) return false
    val w = rememberWord(draft)
    val n = w.codePointCount(0, w.length)
    // The joined word must also stay within two to six code points, so a four-character phrase
    // plus three characters (seven) is refused.
    if (n !in USER_PHRASE_WORD_MIN..USER_PHRASE_WORD_MAX || !isCjkToken(w)) return false
    if (officialHasWord) return false
    if (alreadySaved) return false
    return true
}

fun officialHasPhrase(phrases: SuchengPhrases, enc: String, word: String): Boolean =
    word in phrases.lookup(enc)

fun userPhrasesLookup(entries: List<UserPhrase>, prefix: String): List<String> {
    val p = prefix.lowercase()
    // Prefixes shorter than three letters never match anything.
    if (p.length < 3) return emptyList()
    val out = ArrayList<String>()
    val seen = HashSet<String>()
    // Newest saves first: prefer the user's most recent word for any prefix.
    for (i in entries.indices.reversed()) {
        val ph = entries[i]
        if (ph.enc.startsWith(p) && seen.add(ph.word)) {
            out.add(ph.word)
            // This cap of 24 is separate from the limit passed to mergePhraseHits.
            if (out.size >= 24) break
        }
    }
    return out
}

// User hits come first, then official ones, deduped by word and cut at limit.
fun mergePhraseHits(official: List<String>, user: List<String>, limit: Int = 24): List<String> {
    val seen = LinkedHashSet<String>()
    val out = ArrayList<String>(limit)
    // User words come first, so a word found in both lists keeps its user position.
    for (w in user + official) {
        if (seen.add(w)) {
            out.add(w)
            if (out.size >= limit) break
        }
    }
    return out
}

fun addUserPhrase(
    entries: List<UserPhrase>,
    enc: String,
    word: String,
    cap: Int = USER_PHRASE_CAP,
): List<UserPhrase> {
    val e = enc.lowercase()
    if (e.length < 3 || !e.all { it in 'a'..'z' }) return entries
    if (!isCjkToken(word)) return entries
    val n = word.codePointCount(0, word.length)
    if (n !in USER_PHRASE_WORD_MIN..USER_PHRASE_WORD_MAX) return entries
    // Dropping an equal entry and appending it again moves a re-saved phrase to the newest
    // position.
    val next = entries.filterNot { it.enc == e && it.word == word }.toMutableList()
    next.add(UserPhrase(e, word))
    // Drop the oldest entries once over the cap.
    while (next.size > cap) next.removeAt(0)
    return next
}

fun removeUserPhrase(entries: List<UserPhrase>, enc: String, word: String): List<UserPhrase> {
    val e = enc.lowercase()
    // Only the encoding is lowercased; the word must match exactly.
    return entries.filterNot { it.enc == e && it.word == word }
}
