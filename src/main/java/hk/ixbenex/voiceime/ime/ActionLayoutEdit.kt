/*
 * Each function either returns an edited copy of an ActionLayout built with copy, or answers a
 * question the editor can use to enable or disable its controls. The idle bar is two lists of
 * ChipBinding matched by actionId. Adding, removing, shifting, nudging and side moves all rebuild
 * those lists. The can-functions either repeat the add checks or run the edit and compare its
 * result with the input. User inserts get their ids from nextInsertId, must pass the label and
 * payload checks, and are chipped through addBarChip; deleting one clears its chip and every key
 * bind that names it.
 */
package hk.ixbenex.voiceime.ime

/**
 * Pure `ActionLayout -> ActionLayout` transforms behind the action-layout editor:
 * idle-bar chips, user inserts and key binds.
 */

private val INSERT_DECIMAL = Regex("^ins\\.([0-9]+)$")

/** Action ids currently chipped onto either side of the idle bar. */
fun chipIdsOnBar(layout: ActionLayout): Set<String> =
    (layout.idleBar.left + layout.idleBar.right).map { it.actionId }.toSet()

/**
 * Counts bindings, not distinct ids, so an id present on both sides counts twice.
 */
fun barChipCount(layout: ActionLayout): Int =
    layout.idleBar.left.size + layout.idleBar.right.size

/** The catalog chip ids plus the user insert ids, minus the chips already on the bar. */
fun availableBarChips(layout: ActionLayout): List<String> {
    val onBar = chipIdsOnBar(layout)
    // Catalog ids come first, then inserts in their stored order, and filtering keeps that order
    // for the picker.
    val pool = catalogChipSpecs().map { it.id } + layout.inserts.map { it.id }
    return pool.filterNot { it in onBar }
}

/** Whether [id] may be added to the bar: the bar holds fewer than 8 chips, [id] is not
 *  on it yet, and it is a chip-kind action. */
fun canAddBarChip(layout: ActionLayout, id: String): Boolean {
    // The cap of 8 covers both sides together, e.g. 5 left plus 3 right blocks any further add.
    if (barChipCount(layout) >= IDLE_BAR_MAX_CHIPS) return false
    if (id in chipIdsOnBar(layout)) return false
    // An id unknown to actionSpec yields null, which the comparison with true turns into false.
    return actionSpec(layout, id)?.slotKinds?.contains(SlotKind.Chip) == true
}

/** Append [id] to the chosen [side] of the bar, or null when the add is not allowed. */
fun addBarChip(layout: ActionLayout, id: String, side: IdleSide): ActionLayout? {
    if (!canAddBarChip(layout, id)) return null
    // The new binding holds only the id and always goes to the end of the chosen side.
    val binding = ChipBinding(id)
    val bar = when (side) {
        IdleSide.Left -> layout.idleBar.copy(left = layout.idleBar.left + binding)
        IdleSide.Right -> layout.idleBar.copy(right = layout.idleBar.right + binding)
    }
    return layout.copy(idleBar = bar)
}

/** Remove [id] from the bar (both sides). */
fun removeBarChip(layout: ActionLayout, id: String): ActionLayout {
    val bar = layout.idleBar
    return layout.copy(
        idleBar = IdleBarLayout(
            left = bar.left.filter { it.actionId != id },
            right = bar.right.filter { it.actionId != id },
        ),
    )
}

/** True when removing the settings chip would leave the layout without a settings binding. */
fun removeWouldUnbindSettings(layout: ActionLayout, id: String): Boolean {
    if (id != "settings") return false
    // Tests the layout as it would be after removal, so true comes back only when no other
    // settings binding survives.
    return !layoutBindsSettings(removeBarChip(layout, id))
}

/** Moves [id] by [delta] within [list]; null when [id] is not in [list], [list] itself
 *  when the target index is out of range. */
private fun shiftWithin(delta: Int, id: String, list: List<ChipBinding>): List<ChipBinding>? {
    val i = list.indexOfFirst { it.actionId == id }
    if (i < 0) return null
    val j = i + delta
    // An out-of-range target returns the list itself rather than null, so shiftBarChip treats the
    // id as found on that side and does not search the other.
    if (j !in list.indices) return list
    val mutable = list.toMutableList()
    // Removing before inserting works because the list shrinks by one, e.g. [a,b,c] shifting b by
    // 1 becomes [a,c] and then [a,c,b].
    val moved = mutable.removeAt(i)
    mutable.add(j, moved)
    return mutable
}

/** Shift a bar chip by [delta] within its own side; crossing sides is handled by
 *  [nudgeBarChip]. */
fun shiftBarChip(layout: ActionLayout, id: String, delta: Int): ActionLayout {
    val left = shiftWithin(delta, id, layout.idleBar.left)
    if (left != null) return layout.copy(idleBar = layout.idleBar.copy(left = left))
    // The right side is searched only when the id was not found on the left.
    val right = shiftWithin(delta, id, layout.idleBar.right)
    if (right != null) return layout.copy(idleBar = layout.idleBar.copy(right = right))
    return layout
}

/**
 * One keyboard "move key" step; [delta] must be -1 or 1, otherwise nothing changes.
 * Within a side it is a plain shift; from the last left slot a +1 step moves the chip
 * to the first right slot, and from the first right slot a -1 step moves it to the
 * last left slot.
 */
fun nudgeBarChip(layout: ActionLayout, id: String, delta: Int): ActionLayout {
    // Steps larger than one are refused, so each call crosses at most one slot or one side
    // boundary.
    if (delta != -1 && delta != 1) return layout
    val left = layout.idleBar.left
    val right = layout.idleBar.right
    val li = left.indexOfFirst { it.actionId == id }
    if (li >= 0) {
        return when {
            delta < 0 -> shiftBarChip(layout, id, -1)
            // Any left slot other than the last moves one place right within the left side.
            li < left.lastIndex -> shiftBarChip(layout, id, 1)
            else -> { // last left slot -> first right slot
                val binding = left[li]
                // e.g. left [a,b] and right [c] with b nudged by 1 become left [a] and right
                // [b,c].
                val newLeft = left.filterNot { it.actionId == id }
                val newRight = listOf(binding) + right
                layout.copy(idleBar = IdleBarLayout(newLeft, newRight))
            }
        }
    }
    val ri = right.indexOfFirst { it.actionId == id }
    if (ri < 0) return layout
    return when {
        delta > 0 -> shiftBarChip(layout, id, 1)
        // Any right slot other than the first moves one place left within the right side.
        ri > 0 -> shiftBarChip(layout, id, -1)
        else -> { // first right slot -> last left slot
            val binding = right[ri]
            // e.g. left [a] and right [b,c] with b nudged by -1 become left [a,b] and right [c].
            val newLeft = left + binding
            val newRight = right.filterNot { it.actionId == id }
            layout.copy(idleBar = IdleBarLayout(newLeft, newRight))
        }
    }
}

/** Whether [nudgeBarChip] would actually change the layout. */
fun canNudgeBarChip(layout: ActionLayout, id: String, delta: Int): Boolean =
    nudgeBarChip(layout, id, delta) != layout

/** Which side of the idle bar [id] is on, or null when it is not chipped. */
fun barChipSide(layout: ActionLayout, id: String): IdleSide? = when {
    // The left side is checked first, so an id present on both sides reports Left.
    layout.idleBar.left.any { it.actionId == id } -> IdleSide.Left
    layout.idleBar.right.any { it.actionId == id } -> IdleSide.Right
    else -> null
}

/**
 * Move a chipped [id] to the end of the other [side]. Unchanged when [id] is not on
 * the bar or is already on [side].
 */
fun moveBarChipToSide(layout: ActionLayout, id: String, side: IdleSide): ActionLayout {
    val inLeft = layout.idleBar.left.any { it.actionId == id }
    val inRight = layout.idleBar.right.any { it.actionId == id }
    if (!inLeft && !inRight) return layout
    if (side == IdleSide.Left && inLeft) return layout
    if (side == IdleSide.Right && inRight) return layout
    // The moved chip is rebuilt from the id rather than reused, then appended after the chips
    // already on the target side.
    val binding = ChipBinding(id)
    val newLeft = layout.idleBar.left.filterNot { it.actionId == id }
    val newRight = layout.idleBar.right.filterNot { it.actionId == id }
    val bar = when (side) {
        IdleSide.Left -> IdleBarLayout(newLeft + binding, newRight)
        IdleSide.Right -> IdleBarLayout(newLeft, newRight + binding)
    }
    return layout.copy(idleBar = bar)
}

/** The id a newly added user insert would receive (`ins.<n+1>` above the highest
 *  existing number), or null once there are 16 inserts. */
fun nextInsertId(inserts: List<UserInsert>): String? {
    // The cap of 16 counts every insert, whatever form its id takes.
    if (inserts.size >= USER_INSERT_MAX) return null
    // Takes the highest matching number, or 0 when none match, so gaps are never refilled: ins.1
    // and ins.3 give ins.4, and an empty list gives ins.1; digit runs too large for Int are
    // skipped.
    val n = inserts.mapNotNull { INSERT_DECIMAL.matchEntire(it.id)?.groupValues?.get(1)?.toIntOrNull() }.maxOrNull() ?: 0
    return "ins.${n + 1}"
}

/**
 * Validate a user-insert label: non-empty, no tab, no newline, at most 8 code points.
 */
fun validateInsertLabel(label: String): InsertEditError? = when {
    // The checks run in this order, so a label that is both too long and holds a tab reports Tab.
    label.isEmpty() -> InsertEditError.Empty
    label.contains('\t') -> InsertEditError.Tab
    label.contains('\n') || label.contains('\r') -> InsertEditError.Newline
    // Counting code points, not chars, lets a surrogate pair count once toward the limit of 8.
    label.codePointCount(0, label.length) > USER_INSERT_LABEL_MAX -> InsertEditError.TooLong
    else -> null
}

/** Validate a user-insert payload: non-empty, at most 200 code points. Newlines are allowed. */
fun validateInsertPayload(payload: String): InsertEditError? = when {
    payload.isEmpty() -> InsertEditError.Empty
    // The limit of 200 is counted in code points, as for labels, so a surrogate pair counts once.
    payload.codePointCount(0, payload.length) > USER_INSERT_PAYLOAD_MAX -> InsertEditError.TooLong
    else -> null
}

/**
 * Add a user insert labelled [label] that dispatches [payload], and chip it onto [side]
 * when the bar allows it. Returns the updated layout, or the unchanged layout plus the
 * validation error when the insert could not be added.
 */
fun addUserInsert(
    layout: ActionLayout,
    label: String,
    payload: String,
    side: IdleSide,
): Pair<ActionLayout, InsertEditError?> {
    // Label errors come before payload errors, and both come before the cap check, so only the
    // first failure is returned.
    validateInsertLabel(label)?.let { return layout to it }
    validateInsertPayload(payload)?.let { return layout to it }
    val id = nextInsertId(layout.inserts) ?: return layout to InsertEditError.InsertCap
    val withInsert = layout.copy(inserts = layout.inserts + UserInsert(id, label, payload))
    // A full bar or a non-chip insert still keeps the new insert; it is just left off the bar, and
    // no error is reported.
    val chipped = addBarChip(withInsert, id, side) ?: withInsert
    return chipped to null
}

/**
 * Delete a user insert: remove its chip from the bar, reset every key bind pointing at
 * it to the slot's default, and drop it from the inserts.
 */
fun deleteUserInsert(layout: ActionLayout, id: String): ActionLayout {
    val unchipped = removeBarChip(layout, id)
    val default = defaultKeyBinds()
    val binds = KeySlot.entries.associateWith { slot ->
        val bound = unchipped.keyBinds[slot] ?: default.getValue(slot)
        if (bound == id) default.getValue(slot) else bound
    }
    return unchipped.copy(
        keyBinds = binds,
        inserts = unchipped.inserts.filterNot { it.id == id },
    )
}

/** Enter's hold action is enabled unless its bind is `none`. */
fun enterHoldEnabled(bind: String): Boolean = bind != "none"

/** `none` inserts a second comma, `period_replace` replaces it with a period, anything
 *  else dispatches the bound action. */
fun commaDoubleOutcome(bind: String): CommaDoubleOutcome = when (bind) {
    "none" -> CommaDoubleOutcome.InsertComma
    "period_replace" -> CommaDoubleOutcome.ReplaceWithPeriod
    else -> CommaDoubleOutcome.Dispatch
}

/**
 * The action ids offered for [slot]: digit slots offer `none` plus the user inserts;
 * other slots offer the catalog actions for their kind plus the user inserts.
 */
fun slotBindChoices(layout: ActionLayout, slot: KeySlot): List<String> {
    // Digit slots are checked before kind, so they never receive catalog actions.
    if (slot.digitChar != null) return listOf("none") + layout.inserts.map { it.id }
    val catalog = catalogSpecsForKind(slot.kind).map { it.id }
    // Swipe slots offer no user inserts.
    val inserts = if (slot.kind == SlotKind.Swipe) emptyList() else layout.inserts.map { it.id }
    return catalog + inserts
}

/**
 * Bind [actionId] to [slot]. Returns [layout] unchanged when [actionId] is unknown or
 * its slot kinds do not include [slot]'s kind.
 */
fun setKeyBind(layout: ActionLayout, slot: KeySlot, actionId: String): ActionLayout {
    val spec = actionSpec(layout, actionId) ?: return layout
    // A known action is accepted only for the slot kinds its spec lists, and the new entry
    // replaces any earlier bind for the slot.
    if (slot.kind !in spec.slotKinds) return layout
    return layout.copy(keyBinds = layout.keyBinds + (slot to actionId))
}

/** The space tap uses its bind only when there is no draft. */
fun spaceTapUsesBind(hasDraft: Boolean): Boolean = !hasDraft
