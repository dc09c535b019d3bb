/*
 * Runs association after a commit. decideAssocStart looks up candidates for the last one or two
 * code points of a CJK commit. Each pick through decideAssocPick commits the remainder, extends
 * the stem and looks up again, up to ASSOC_MAX_HOPS. The caller carries AssocDraft between these
 * calls. lookupAssoc merges table.lookup results, and rankAssocItems reorders them by userFreq.
 */
package hk.ixbenex.voiceime.ime

import hk.ixbenex.voiceime.sucheng.SuchengAssoc
import hk.ixbenex.voiceime.sucheng.userFreqKey

/** 联想最多连续跳数。 */
const val ASSOC_MAX_HOPS = 6


/**
 * hops of 0 means no association is in progress, so a default AssocDraft is inactive.
 */
fun assocActive(draft: AssocDraft): Boolean = draft.stem.isNotEmpty() && draft.hops in 1..ASSOC_MAX_HOPS


/** 非空且全部由 CJK 统一表意文字（U+4E00..U+9FFF）组成。 */
fun isCjkToken(text: String): Boolean = !text.isEmpty() && text.codePoints().allMatch { it in 0x4E00..0x9FFF }


/** 取字串末尾最多 `n` 个码点；不会把 surrogate pair 拆半。 */
fun lastCodePoints(text: String, n: Int): String {
    if (text.isEmpty() || n <= 0) return ""
    var i = text.length
    var k = 0
    while (i > 0 && k < n) {
        // Steps back one code point per loop, so a surrogate pair counts once; if n exceeds the
        // code point count, the whole text is returned.
        i = text.offsetByCodePoints(i, -1)
        k++
    }
    return text.substring(i)
}


/** 联想学习的 key 为 stem 末尾单个码点。 */
fun assocLearnKey(stem: String): String = lastCodePoints(stem, 1)


/**
 * 按 （lastKey, 候选）的用户选用次数（`userFreq`）重排联想候选：有选用记录的按次数降序排在最前
 * （次数相同时保持原顺序，[word] 先于 [other]），其余按原顺序跟在后面；最多返回 [limit] 条。
 */
fun rankAssocItems(
    word: List<String>,
    other: List<String>,
    lastKey: String,
    userFreq: Map<String, Int>,
    limit: Int = 24,
): List<String> {
    fun freq(item: String): Int = userFreq[userFreqKey(lastKey, item)] ?: 0
    val seen = LinkedHashSet<String>()
    // The shared seen set drops duplicates, and an item present in both lists is kept only in
    // word.
    val wordUnique = word.filter { item -> seen.add(item) }
    val otherUnique = other.filter { item -> seen.add(item) }
    val allUnique = wordUnique + otherUnique
    // 过滤掉 0 频率的项目，只保留有选用过的
    val chosen = allUnique.filter { item -> freq(item) > 0 }
    val rank: (String) -> Int = { item ->
        val w = wordUnique.indexOf(item)
        if (w >= 0) w else wordUnique.size + otherUnique.indexOf(item)
    }
    // Example: word [A,B,C], other [D], freq B=2 and D=2 gives [B, D, A, C]; B wins the tie on
    // rank 1 against 3.
    val sorted = chosen.sortedWith(Comparator { a, b ->
        val byFreq = freq(b).compareTo(freq(a))
        if (byFreq != 0) byFreq else rank(a).compareTo(rank(b))
    })
    val picked = sorted.toHashSet()
    val remainingWord = wordUnique.filterNot { item -> item in picked }
    val remainingOther = otherUnique.filterNot { item -> item in picked }
    return (sorted + remainingWord + remainingOther).take(limit)
}


/**
 * 以 stem 末尾 1 个码点与末尾 2 个码点查联想表并排序；返回（末尾 2 个码点, 候选）。
 * 无结果时返回空串与空列表。
 */
fun lookupAssoc(
    table: SuchengAssoc,
    stem: String,
    userFreq: Map<String, Int> = emptyMap(),
): Pair<String, List<String>> {
    val tail = lastCodePoints(stem, 2)
    // The two-code-point tail is looked up only when it differs from anchor, and frequency keys
    // always use anchor.
    val anchor = lastCodePoints(tail, 1)
    if (anchor.isEmpty()) return "" to emptyList()
    val items = rankAssocItems(
        table.lookup(anchor),
        if (tail != anchor) table.lookup(tail) else emptyList(),
        anchor,
        userFreq,
    )
    if (items.isEmpty()) return "" to emptyList()
    return tail to items
}


/**
 * 上屏一个词后决定联想草稿与候选：非中文或无联想 → 空草稿与空候选。
 */
fun decideAssocStart(
    ch: String,
    table: SuchengAssoc,
    userFreq: Map<String, Int> = emptyMap(),
): Pair<AssocDraft, List<String>> = if (!isCjkToken(ch)) {
    AssocDraft() to emptyList()
} else {
    val (stem, items) = lookupAssoc(table, ch, userFreq)
    if (items.isEmpty()) AssocDraft() to emptyList() else AssocDraft(stem, 1) to items
}


/**
 * 选中联想候选：上屏 [remainder]，并以 stem + remainder 继续查表；
 * 达到 [ASSOC_MAX_HOPS] 或无结果时清空草稿与候选。
 */
fun decideAssocPick(
    draft: AssocDraft,
    remainder: String,
    table: SuchengAssoc,
    userFreq: Map<String, Int> = emptyMap(),
): Triple<AssocDraft, List<EnglishAction>, List<String>> =
    if (assocActive(draft) && draft.hops < ASSOC_MAX_HOPS) {
        // Example: stem 天 plus 氣 gives tail 天氣 and anchor 氣; the returned stem is that tail, so
        // the stem never exceeds two code points.
        val newStem = draft.stem + remainder
        val (stem, items) = lookupAssoc(table, newStem, userFreq)
        if (items.isEmpty()) {
            Triple(AssocDraft(), listOf(EnglishAction.Commit(remainder)), emptyList())
        } else {
            Triple(AssocDraft(stem, draft.hops + 1), listOf(EnglishAction.Commit(remainder)), items)
        }
    } else {
        // The remainder is still committed, but the association ends.
        Triple(AssocDraft(), listOf(EnglishAction.Commit(remainder)), emptyList())
    }


fun decideAssocClear(): AssocDraft = AssocDraft()
