/*
 * Maps action ids to ActionSpec metadata. A fixed catalog of built-in actions, indexed by id,
 * records which slot kinds (chip, tap, hold, swipe) may host each action. Lookups try the catalog
 * first and fall back to the layout's user inserts, which get a synthetic spec so they can fill
 * chip, tap and hold slots. The filter helpers return catalog entries in list order for a given
 * slot kind.
 */
package hk.ixbenex.voiceime.ime

/*
  Static metadata for every built-in action ID.
*/
private val CHIP_TAP_HOLD  = setOf(SlotKind.Chip, SlotKind.Tap, SlotKind.Hold)
private val CHIP_ONLY      = setOf(SlotKind.Chip)
private val CHIP_TAP       = setOf(SlotKind.Chip, SlotKind.Tap)
private val SWIPE_ONLY     = setOf(SlotKind.Swipe)
private val TAP_ONLY       = setOf(SlotKind.Tap)
private val TAP_HOLD_SWIPE = setOf(SlotKind.Tap, SlotKind.Hold, SlotKind.Swipe)

/**
 * The positional columns are id, label, field filter, hide when the bar is locked, disable when
 * voice is blocked, idle gesture, secondary (long-press) action and allowed slot kinds. Row order
 * is the order that catalogChipSpecs and catalogSpecsForKind return. Paste's secondary column names
 * the clip-history action, and mic is the only gated entry and the only one with a hold gesture.
 */
private val CATALOG = listOf(
    ActionSpec(ACTION_LOOKUP,         "查碼",     FieldFilter.TextOnly, true,  false, IdleGesture.Tap, null,            CHIP_TAP_HOLD),
    ActionSpec(ACTION_SCREENSHOT,     "貼上截圖",    FieldFilter.TextOnly, true,  false, IdleGesture.Tap, null,            TAP_ONLY),
    ActionSpec(ACTION_PASTE,          "paste",     FieldFilter.Always,   true,  false, IdleGesture.Tap, ACTION_CLIP_HISTORY, CHIP_TAP_HOLD),
    ActionSpec(ACTION_SETTINGS,       "⚙",         FieldFilter.Always,   false, false, IdleGesture.Tap, null,            CHIP_TAP_HOLD),
    ActionSpec(ACTION_EMOJI,          "😀",        FieldFilter.TextOnly, true,  false, IdleGesture.Tap, null,            CHIP_TAP_HOLD),
    ActionSpec(ACTION_MIC,            "mic",       FieldFilter.TextOnly, false, true,  IdleGesture.Hold, null,         CHIP_ONLY),
    ActionSpec(ACTION_CLIP_HISTORY,   "紀錄",      FieldFilter.Always,   true,  false, IdleGesture.Tap, null,            CHIP_TAP_HOLD),
    ActionSpec(ACTION_SPACE,          "空格",      FieldFilter.Always,   true,  false, IdleGesture.Tap, null,            CHIP_TAP),
    ActionSpec(ACTION_SELECT_ALL,     "全選",      FieldFilter.Always,   true,  false, IdleGesture.Tap, null,            CHIP_TAP_HOLD),
    ActionSpec(ACTION_CURSOR_SWIPE,   "",          FieldFilter.Always,   false, false, IdleGesture.Tap, null,            SWIPE_ONLY),
    ActionSpec(ACTION_ENTER,          "換行",      FieldFilter.Always,   true,  false, IdleGesture.Tap, null,            CHIP_TAP_HOLD),
    ActionSpec(ACTION_SWITCH_IME,     "切換",      FieldFilter.Always,   false, false, IdleGesture.Tap, null,            CHIP_TAP_HOLD),
    ActionSpec(ACTION_PERIOD_REPLACE, "",          FieldFilter.Always,   false, false, IdleGesture.Tap, null,            TAP_ONLY),
    ActionSpec(ACTION_NONE,           "",          FieldFilter.Always,   false, false, IdleGesture.Tap, null,            TAP_HOLD_SWIPE),
)

/**
 * associateBy keeps the last entry when ids repeat, but every id in the catalog is distinct.
 */
private val CATALOG_BY_ID: Map<String, ActionSpec> = CATALOG.associateBy { it.id }

/**
 * Swipe is left out, so the synthetic spec for a user insert never admits a swipe slot.
 */
private val INSERT_SPEC_KINDS: Set<SlotKind> = setOf(SlotKind.Chip, SlotKind.Tap, SlotKind.Hold)

fun catalogSpec(id: String): ActionSpec? = CATALOG_BY_ID[id]

fun catalogChipSpecs(): List<ActionSpec> =
    CATALOG.filter { SlotKind.Chip in it.slotKinds }

fun catalogSpecsForKind(kind: SlotKind): List<ActionSpec> =
    CATALOG.filter { kind in it.slotKinds }

/* Catalog first; then user inserts → synthetic spec (label + chip/tap/hold kinds). */
fun actionSpec(layout: ActionLayout, id: String): ActionSpec? {
    // A catalog id wins over a user insert that carries the same id.
    catalogSpec(id)?.let { return it }
    // With duplicate insert ids, the first one in the list is used. An id that is in neither the
    // catalog nor the inserts yields null.
    val insert = layout.inserts.firstOrNull { it.id == id } ?: return null
    return ActionSpec(
        id = insert.id,
        label = insert.label,
        fieldFilter = FieldFilter.Always,
        hideWhenBarLocked = true,
        disableWhenVoiceBlocked = false,
        idleGesture = IdleGesture.Tap,
        secondaryId = null,
        slotKinds = INSERT_SPEC_KINDS,
    )
}

/**
 * An id with no spec gives an empty string rather than null.
 */
fun lookupLabel(layout: ActionLayout, id: String): String =
    actionSpec(layout, id)?.label.orEmpty()

/* If the id is a user insert, returns its payload; otherwise null. */
fun lookupPayload(layout: ActionLayout, id: String): String? =
    layout.inserts.firstOrNull { it.id == id }?.payload

// True for catalog actions that allow the Swipe slot; "none" never counts.
fun slotRunsSwipe(actionId: String): Boolean =
    actionId != ACTION_NONE && catalogSpec(actionId)?.slotKinds?.contains(SlotKind.Swipe) == true
