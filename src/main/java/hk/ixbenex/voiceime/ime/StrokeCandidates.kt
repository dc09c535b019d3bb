/*
 * Builds and arranges the candidate strip when stroke candidates are mixed in.
 * mixedStrokeSuggestions tags existing chips and appends deduplicated stroke chips. Each stroke
 * chip records the prefix and stroke pattern it was produced for. candidateStripItems reorders
 * chips so stroke picks appear near the front. compactMixedCandidates measures that order against
 * the available width to decide what is shown and whether to collapse. isCurrentStrokePick and
 * readableStrokeCandidates later filter out stroke chips that are stale or have no displayable
 * glyph.
 */
package hk.ixbenex.voiceime.ime

/**
 * 给已有候选标注来源（原词/记忆/速成/英文），再在有笔序与前缀时追加去重后的笔划候选。
 * 有中英释义或全 ASCII 的候选记为英文，否则含非 ASCII 字符记为速成。
 */
fun mixedStrokeSuggestions(
    prefix: String,
    existing: List<SuggestChip>,
    strokes: List<String>,
    pattern: String?,
    enZh: EnZhDict = EnZhDict.EMPTY,
): List<SuggestChip> {
    val tagged = existing.map { chip ->
        val kind = when {
            chip.text == prefix -> CandidateKind.Original
            chip.remember -> CandidateKind.Unspecified
            // The checks run in order, so an exact prefix match or a remembered chip is never
            // reclassified. With prefix "ni", "你" without a gloss is tagged Sucheng and "nice" is
            // tagged English.
            !enZh.hasGloss(prefix, chip.text) && chip.text.any { it >= '\u0080' } -> CandidateKind.Sucheng
            else -> CandidateKind.English
        }
        chip.copy(kind = kind)
    }
    if (pattern.isNullOrEmpty() || prefix.isEmpty() || strokes.isEmpty()) return tagged

    // Seeding with existing texts drops stroke results that duplicate a shown chip. add returns
    // false for repeats, so duplicates within strokes are dropped too.
    val seen = existing.mapTo(HashSet()) { it.text }
    val fresh = strokes.filter { it.isNotEmpty() && seen.add(it) }
    return tagged + fresh.map {
        SuggestChip(text = it, kind = CandidateKind.Stroke, strokePick = StrokePick(prefix, pattern))
    }
}

/**
 * 按可用宽度填充候选条：全部放得下则不折叠；否则预留“更多”按钮宽度，取能放下的最长前缀并折叠。
 */
fun compactMixedCandidates(
    items: List<SuggestChip>,
    availableWidth: Int,
    moreWidth: Int,
    widthOf: (SuggestChip) -> Int,
): CompactCandidates {
    val ordered = candidateStripItems(items)
    val visibleWidths = mutableListOf<Int>()
    var measured = 0L
    for (item in ordered) {
        val width = widthOf(item).coerceAtLeast(0)
        // Widths are summed as Long so large values cannot overflow. Breaking at the first chip
        // that does not fit keeps the visible chips a prefix of the order.
        measured += width.toLong()
        if (measured > availableWidth.coerceAtLeast(0)) break
        visibleWidths += width
    }
    // Every chip fits, so no "more" button is needed and its width is never reserved.
    if (visibleWidths.size == ordered.size) return CompactCandidates(items = ordered, hasMore = false)

    // Example: with availableWidth 300, moreWidth 60 and four chips of 100, the first pass fits
    // three. With 240 reserved, only two are kept.
    val reservedWidth = (availableWidth.toLong() - moreWidth.coerceAtLeast(0)).coerceAtLeast(0L)
    var cursor = 0L
    val segmentWidths = visibleWidths.takeWhile { width ->
        val fits = cursor + width <= reservedWidth
        if (fits) cursor += width
        fits
    }
    return CompactCandidates(
        items = ordered.take(segmentWidths.size),
        hasMore = true,
    )
}

/**
 * 有笔划候选时重排候选条：原词打头；笔序 ≥ 3 时接 3 个笔划候选和 1 个其他候选，否则接 2 个其他候选和
 * 2 个笔划候选；其余按原序殿后。
 */
fun candidateStripItems(items: List<SuggestChip>): List<SuggestChip> {
    if (items.isEmpty()) return items
    if (items.none { it.kind == CandidateKind.Stroke }) return items

    val original = items.firstOrNull { it.kind == CandidateKind.Original }
    val strokes = items.filter { it.kind == CandidateKind.Stroke }
    // The pattern length comes from the first stroke chip; a missing strokePick counts as length 0
    // and takes the two-plus-two branch.
    val pattern = strokes.firstOrNull()?.strokePick?.pattern.orEmpty()
    val visible = buildList<SuggestChip?> {
        add(original)
        if (pattern.length >= 3) {
            addAll(strokes.take(3))
            // Identity comparison excludes only the original chip object itself. Remembered chips
            // are not promoted into the front slots.
            items.firstOrNull { it.kind != CandidateKind.Stroke && it !== original && !it.remember }?.let(::add)
        } else {
            addAll(
                items.filter {
                    it.kind != CandidateKind.Stroke &&
                        it !== original &&
                        !it.remember
                }.take(2),
            )
            addAll(strokes.take(2))
        }
    }.filterNotNull()
    val visibleSet = visible.toHashSet()
    // Chips not placed up front follow in their original order. The set uses equality, so a chip
    // equal to a promoted one also does not appear in the tail.
    return visible + items.filter { it !in visibleSet }
}

/** chip 是否为当前前缀与当前笔序下的有效笔划候选（纯函数）。 */
fun isCurrentStrokePick(chip: SuggestChip, prefix: String, keys: StrokeKeys): Boolean {
    val pick = chip.strokePick ?: return false
    return chip.kind == CandidateKind.Stroke &&
        !chip.remember &&
        prefix.isNotEmpty() &&
        pick.prefix == prefix &&
        pick.pattern == strokePattern(prefix, keys)
}

/** 去掉无字形可显示的笔划候选，其他候选保留。 */
fun List<SuggestChip>.readableStrokeCandidates(hasGlyph: (String) -> Boolean): List<SuggestChip> =
    filter { it.kind != CandidateKind.Stroke || hasGlyph(it.text) }
