/*
 * Turns the composing prefix into suggestion-strip entries and turns key events into immutable
 * draft transitions. Each `decideEnglish*` function takes the current `EnglishDraft` and returns
 * the next draft plus ordered `EnglishAction`s for the caller to apply to the field.
 * `mixedSuggestions` merges English-to-Chinese glosses, Sucheng characters and phrases, lian-da
 * decodes and dictionary words into one deduplicated row. The `shouldLearn*` predicates decide
 * which picks feed user frequency or saved phrases.
 */
package hk.ixbenex.voiceime.ime

import hk.ixbenex.voiceime.sucheng.SuchengAssoc
import hk.ixbenex.voiceime.sucheng.SuchengPhrases
import hk.ixbenex.voiceime.sucheng.SuchengTable
import hk.ixbenex.voiceime.sucheng.decodeSuchengLianDaChoices
import hk.ixbenex.voiceime.sucheng.rankSuchengChars
import hk.ixbenex.voiceime.sucheng.userFreqKey

/** Trigger-aware suggestions: `@` → domains, `.` → TLDs, else dict. */
val EMAIL_SUGGESTIONS = listOf(
    "@gmail.com", "@outlook.com", "@hotmail.com", "@yahoo.com",
    "@icloud.com", "@qq.com", "@163.com", "@proton.me",
)
/**
 * Returned unchanged whenever the prefix is exactly ".".
 */
val DOT_SUGGESTIONS = listOf(
    ".com", ".net", ".org", ".edu", ".gov", ".hk", ".cn", ".uk", ".io", ".co", ".app", ".ai",
)

/**
 * "@" and "." are matched before the letter filter because both are non-letters and would
 * otherwise yield nothing. Letter prefixes are lowercased to match the dictionary's keys.
 */
fun englishSuggestions(prefix: String, dict: EnglishDict): List<String> = when {
    prefix.isEmpty() -> emptyList()
    prefix == "@" -> EMAIL_SUGGESTIONS
    prefix == "." -> DOT_SUGGESTIONS
    // Only letters feed the dict; a prefix with digits or other non-letters
    // yields no suggestions.
    prefix.lowercase().any { !it.isLetter() } -> emptyList()
    else -> dict.suggestions(prefix.lowercase())
}

/** Only save user frequency for real short lookups, not Sucheng phrases. */
fun shouldLearnSuchengChar(prefix: String, suggestion: String): Boolean {
    // Example: prefix "ab" with a single CJK code point passes, and prefix "abc" fails the length
    // check. Counting code points lets a surrogate-pair character count as one.
    val p = prefix.lowercase()
    if (p.length !in 1..2) return false
    if (!p.all { it in 'a'..'z' }) return false
    // This compares against the prefix as typed, which is the echo entry that `mixedSuggestions`
    // puts first.
    if (suggestion == prefix) return false
    if (suggestion.codePointCount(0, suggestion.length) != 1) return false
    return isCjkToken(suggestion)
}

/**
 * Phrases need 3 or more ASCII letters, and the suggestion may be any length as long as it is a
 * CJK token.
 */
fun shouldLearnSuchengPhrase(prefix: String, suggestion: String): Boolean {
    val p = prefix.lowercase()
    if (p.length < 3) return false
    if (!p.all { it in 'a'..'z' }) return false
    if (suggestion == prefix) return false
    return isCjkToken(suggestion)
}

/** Whether a picked Sucheng char or phrase should be learned (English glosses are not). */
fun shouldLearnSuchengPick(
    prefix: String,
    suggestion: String,
    enZh: EnZhDict = EnZhDict.EMPTY,
): Boolean {
    // Checked first, so a gloss is never learned even when it would also pass the character or
    // phrase test.
    if (enZh.hasGloss(prefix, suggestion)) return false
    return shouldLearnSuchengChar(prefix, suggestion) ||
        shouldLearnSuchengPhrase(prefix, suggestion)
}

/** Only save a user lian-da phrase that the official phrase table doesn't already have. */
fun shouldSaveUserLianDa(
    prefix: String,
    suggestion: String,
    phrases: SuchengPhrases,
    enZh: EnZhDict = EnZhDict.EMPTY,
): Boolean {
    // A pick that passes here can still be a single character from a 1–2 letter code, so the
    // phrase test after it is still needed.
    if (!shouldLearnSuchengPick(prefix, suggestion, enZh)) return false
    if (!shouldLearnSuchengPhrase(prefix, suggestion)) return false
    // The official table is searched with the lowercased code.
    return !officialHasPhrase(phrases, prefix.lowercase(), suggestion)
}

/** Build strip chips, marking learnable picks that already have user frequency. */
fun markLearnedSucheng(
    prefix: String,
    items: List<String>,
    userFreq: Map<String, Int>,
    enZh: EnZhDict = EnZhDict.EMPTY,
): List<SuggestChip> {
    // The frequency key uses the lowercased code. A missing key counts as 0, so such a chip is not
    // marked learned.
    val p = prefix.lowercase()
    return items.map { s ->
        SuggestChip(
            s,
            learned = shouldLearnSuchengPick(prefix, s, enZh) && (userFreq[userFreqKey(p, s)] ?: 0) > 0,
        )
    }
}

/**
 * Suggestion row for whatever is currently in the composing prefix:
 * - `<empty>` → nothing
 * - `@` → email domains (not a Sucheng code)
 * - `.` → TLDs (not a Sucheng code)
 * - anything with a non-letter → nothing
 * - otherwise the prefix itself comes first, then:
 *   - 1–2 letters → Sucheng characters
 *   - 3+ letters → English glosses, Sucheng phrases, lian-da decodes, then
 *     dictionary words.
 */
fun mixedSuggestions(
    prefix: String,
    dict: EnglishDict,
    sucheng: SuchengTable,
    phrases: SuchengPhrases = SuchengPhrases.EMPTY,
    userFreq: Map<String, Int> = emptyMap(),
    userPhrases: List<UserPhrase> = emptyList(),
    assoc: SuchengAssoc = SuchengAssoc.EMPTY,
    enZh: EnZhDict = EnZhDict.EMPTY,
): List<String> { return when {
    prefix.isEmpty() -> emptyList()
    prefix == "@" -> EMAIL_SUGGESTIONS
    prefix == "." -> DOT_SUGGESTIONS
    prefix.lowercase().any { !it.isLetter() } -> emptyList()
    else -> {
        val p = prefix.lowercase()
        val out = ArrayList<String>()
        // The raw prefix keeps its typed case, so picking it counts as an identity pick in
        // `decideEnglishPick`.
        out.add(prefix)
        // Short codes return early with only characters, never dictionary words.
        if (p.length <= 2) {
            // Keep the full character row, re-ordered by user frequency.
            for (ch in rankSuchengChars(sucheng.lookup(p), userFreq, p))
                if (ch != prefix) out.add(ch)
            return out
        }
        val official = phrases.lookup(p)
        val userHits = userPhrasesLookup(userPhrases, p)
        val ranked = mergePhraseHits(official, userHits)
        // Seeding with the prefix keeps any later source from repeating it. The first source to
        // add a string fixes its position.
        val seen = HashSet<String>().apply { add(prefix) }
        // At most two English-to-Chinese glosses go before the Sucheng phrases.
        val enGlosses = enZh.lookup(p)
            .take(2)
        // Final order is glosses, then ranked phrases, then lian-da decodes, then dictionary
        // words.
        for (t in enGlosses) if (seen.add(t)) out.add(t)
        for (pick in rankSuchengChars(ranked, userFreq, p)) {
            if (seen.add(pick)) out.add(pick)
        }
        // No glosses: add lian-da decodes; with phrase hits, dictionary words are left out.
        if (enGlosses.isEmpty()) {
            // This runs only when there is no gloss. With glosses, lian-da is skipped and
            // dictionary words follow directly.
            val lianDa = decodeSuchengLianDaChoices(p, sucheng, userFreq, phrases, userPhrases, assoc)
            for (s in rankSuchengChars(lianDa, userFreq, p)) {
                if (seen.add(s)) out.add(s)
            }
            // No glosses and some phrase hits: the row ends before dictionary words. No glosses
            // and no phrase hits: dictionary words follow the decodes.
            if (ranked.isNotEmpty()) return out
        }
        for (s in dict.suggestions(p)) {
            // The dictionary entry equal to the lowercased code is skipped. For example, typed
            // "The" keeps the "The" echo and drops dictionary "the".
            if (s != p && seen.add(s)) out.add(s)
        }
        out
    }
} }

/**
 * Space finishes any composing text, commits " " after it, and resets the draft.
 */
fun decideEnglishSpace(draft: EnglishDraft): Pair<EnglishDraft, List<EnglishAction>> =
    decideEnglishFlush(draft, " ")

fun decideEnglishLetter(draft: EnglishDraft, letter: String): Pair<EnglishDraft, List<EnglishAction>> {
    // The whole prefix is re-sent as the composing text on every letter.
    val next = draft.prefix + letter
    return EnglishDraft(next) to listOf(EnglishAction.SetComposing(next))
}

/** `@` / `.` — close composing and show the trigger alone. */
fun decideEnglishTrigger(
    draft: EnglishDraft,
    trigger: String,
): Pair<EnglishDraft, List<EnglishAction>> {
    val actions = ArrayList<EnglishAction>(2)
    // For example, "john" then "@" finishes "john" and starts a new "@" span. The draft becomes
    // "@", so the strip shows domains, and a following letter makes "@g", which yields no
    // suggestions.
    if (draft.prefix.isNotEmpty()) actions.add(EnglishAction.FinishComposing)
    // Start a fresh one-char composing span holding the trigger.
    actions.add(EnglishAction.SetComposing(trigger))
    return EnglishDraft(trigger) to actions
}

/** Finish composing, optionally commit [extraCommit] after it. */
fun decideEnglishFlush(
    draft: EnglishDraft,
    extraCommit: String?,
): Pair<EnglishDraft, List<EnglishAction>> {
    val actions = ArrayList<EnglishAction>(2)
    // Finishing comes before the commit so the extra text lands after the finished word. A null or
    // empty extra text adds nothing, and the draft is always reset.
    if (draft.prefix.isNotEmpty()) actions.add(EnglishAction.FinishComposing)
    if (!extraCommit.isNullOrEmpty()) actions.add(EnglishAction.Commit(extraCommit))
    return EnglishDraft() to actions
}

/** Priority dispatch for a BACKSPACE tap. */
fun decideBackspaceOwner(prefix: String, assocActive: Boolean): BackspaceOwner = when {
    // Composing text outranks an active association row, which outranks deleting from the field.
    prefix.isNotEmpty() -> BackspaceOwner.Composing
    assocActive -> BackspaceOwner.Assoc
    else -> BackspaceOwner.Field
}

fun decideEnglishBackspace(draft: EnglishDraft): Pair<EnglishDraft, List<EnglishAction>> {
    if (draft.prefix.isEmpty()) {
        // Nothing in the draft: delete from the field (e.g. backing out of a
        // just-picked word, or a stray leftover char before the cursor).
        return draft to listOf(EnglishAction.DeleteBackward)
    }
    // For example, "ab" becomes "a" with SetComposing("a"), and "a" becomes "" with Commit("").
    val next = draft.prefix.dropLast(1)
    val action = if (next.isEmpty()) EnglishAction.Commit("")
    // ^ an empty commit clears the composing text
    else EnglishAction.SetComposing(next)
    return EnglishDraft(next) to listOf(action)
}

/**
 * Both branches reset the draft. A non-identity pick commits the suggestion in place of the
 * composing text.
 */
fun decideEnglishPick(draft: EnglishDraft, suggestion: String): Pair<EnglishDraft, List<EnglishAction>> =
    if (suggestion == draft.prefix) {
        // Identity pick: keep the composing text exactly as typed.
        EnglishDraft() to listOf(EnglishAction.FinishComposing)
    } else {
        EnglishDraft() to listOf(EnglishAction.Commit(suggestion))
    }
