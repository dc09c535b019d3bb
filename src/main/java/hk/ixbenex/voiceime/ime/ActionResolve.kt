/*
 * Turns an ActionLayout into the chips drawn on the idle bar and the action id each key slot
 * fires. resolveIdleBar cleans each side first: it drops duplicates and ids with no spec or no
 * Chip slot kind. It then caps both sides at 8 together and maps each chip to a ResolvedChip whose
 * visibility comes from chipVis.
 */
package hk.ixbenex.voiceime.ime

/** Chip visibility under (field kind, voice blocked, bar locked). */
fun chipVis(spec: ActionSpec, kind: FieldKind, voiceBlocked: Boolean, lockBar: Boolean): ChipVis = when {
    // Branch order sets precedence: Hidden beats Reserved, which beats Disabled, so a locked bar
    // never un-hides a text-only chip.
    spec.fieldFilter == FieldFilter.TextOnly && fieldHidesVoice(kind) -> ChipVis.Hidden
    spec.hideWhenBarLocked && lockBar -> ChipVis.Reserved
    spec.disableWhenVoiceBlocked && voiceBlocked -> ChipVis.Disabled
    else -> ChipVis.Shown
}

/**
 * Effective idle-bar sides: dedupe each side, drop chips not declared
 * `Chip`, enforce the ≤ 8 resolved cap, resolve visibility.
 */
fun resolveIdleBar(
    layout: ActionLayout, kind: FieldKind, voiceBlocked: Boolean, lockBar: Boolean,
): Pair<List<ResolvedChip>, List<ResolvedChip>> {
    val bar = capResolvedSides(layout)
    return resolveSide(layout, bar.left, kind, voiceBlocked, lockBar) to
        resolveSide(layout, bar.right, kind, voiceBlocked, lockBar)
}

/** Resolved binding for a key slot, falling back to the default table. */
fun resolveKeySlot(layout: ActionLayout, slot: KeySlot): String =
    layout.keyBinds[slot] ?: defaultKeyBinds().getValue(slot)

/** Keeps the first 8 legal chips of LEFT then RIGHT; LEFT keeps as many of its own as fit. */
private fun capResolvedSides(layout: ActionLayout): IdleBarLayout {
    val left = dropIllegalChips(layout, layout.idleBar.left)
    val right = dropIllegalChips(layout, layout.idleBar.right)
    val all = left + right
    if (all.size <= IDLE_BAR_MAX_CHIPS) return IdleBarLayout(left, right)
    val kept = all.take(IDLE_BAR_MAX_CHIPS)
    // With 6 legal left and 5 right chips, 8 are kept and l = 6, so left keeps all 6 and right
    // keeps its first 2.
    val l = minOf(left.size, kept.size)
    return IdleBarLayout(kept.take(l), kept.drop(l))
}

/** Dedupe + drop unregistered / non-`Chip` actions. */
private fun dropIllegalChips(layout: ActionLayout, chips: List<ChipBinding>): List<ChipBinding> {
    val seen = HashSet<String>()
    // This keeps only the first occurrence of each id within one side; the same id can still
    // appear on both sides.
    return chips.filter { seen.add(it.actionId) }
        .filter { SlotKind.Chip in (actionSpec(layout, it.actionId)?.slotKinds ?: return@filter false) }
}

private fun resolveSide(
    layout: ActionLayout, chips: List<ChipBinding>, kind: FieldKind, voiceBlocked: Boolean, lockBar: Boolean,
): List<ResolvedChip> = chips.mapNotNull { b ->
    val spec = actionSpec(layout, b.actionId) ?: return@mapNotNull null
    ResolvedChip(
        actionId = spec.id, label = spec.label,
        vis = chipVis(spec, kind, voiceBlocked, lockBar),
        gesture = spec.idleGesture, secondaryId = spec.secondaryId,
        payload = lookupPayload(layout, spec.id),
    )
}
