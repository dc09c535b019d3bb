package hk.ixbenex.voiceime.ime

/*
  Layout document: user inserts + idle bar + key slot actions.
*/

data class ActionLayout(
    val version: Int,
    val idleBar: IdleBarLayout,
    val keyBinds: Map<KeySlot, String>,
    val inserts: List<UserInsert>,
)

/*
 * Builds the default action layout and per-slot binding table, and checks whether a layout exposes
 * settings anywhere. defaultKeyBinds gives every KeySlot an action id. defaultActionLayout places
 * that table beside the idle bar's default chips. DIGIT_HOLD_SLOTS fixes the digit order used by
 * digitHoldSlot, which matches on each slot's digitChar.
 */

/** All digit hold slots, D1–D9 then D0. */
val DIGIT_HOLD_SLOTS: List<KeySlot> = listOf(
    KeySlot.Digit1Hold, KeySlot.Digit2Hold, KeySlot.Digit3Hold,
    KeySlot.Digit4Hold, KeySlot.Digit5Hold, KeySlot.Digit6Hold,
    KeySlot.Digit7Hold, KeySlot.Digit8Hold, KeySlot.Digit9Hold,
    KeySlot.Digit0Hold,
)

/** The hold slot for digit char '1'–'9','0', or null. */
fun digitHoldSlot(ch: Char): KeySlot? = DIGIT_HOLD_SLOTS.find { it.digitChar == ch }

/** Default binding table, one action id per key slot. */
fun defaultKeyBinds(): Map<KeySlot, String> =
    KeySlot.entries.associateWith { slot ->
        when (slot) {
            // This when has no else, so a new KeySlot entry will not compile until it gets a
            // default here; resolveKeySlot's getValue depends on every slot being present.
            KeySlot.ScreenshotTap -> "screenshot"
            KeySlot.SpaceTap -> "space"
            KeySlot.SpaceHold -> "select_all"
            KeySlot.SpaceSwipe -> "cursor_swipe"
            KeySlot.EnterHold -> "none"
            KeySlot.CommaDoubleTap -> "period_replace"
            KeySlot.Digit1Hold, KeySlot.Digit2Hold,
            KeySlot.Digit3Hold, KeySlot.Digit4Hold,
            KeySlot.Digit5Hold, KeySlot.Digit6Hold,
            KeySlot.Digit7Hold, KeySlot.Digit8Hold,
            KeySlot.Digit9Hold, KeySlot.Digit0Hold -> "none"
        }
    }

/** Default layout: paste, settings, emoji and lookup on the left, mic on the right. */
fun defaultActionLayout() = ActionLayout(
    version = ACTION_LAYOUT_VERSION,
    idleBar = IdleBarLayout(
        listOf(ChipBinding("paste"), ChipBinding("settings"), ChipBinding("emoji"), ChipBinding("lookup")),
        listOf(ChipBinding("mic")),
    ),
    keyBinds = defaultKeyBinds(),
    inserts = emptyList(),
)

/** True when `settings` is bound to any idle-bar chip or key slot. */
fun layoutBindsSettings(layout: ActionLayout): Boolean =
    (layout.idleBar.left + layout.idleBar.right).any { it.actionId == "settings" } ||
        layout.keyBinds.values.any { it == "settings" }
