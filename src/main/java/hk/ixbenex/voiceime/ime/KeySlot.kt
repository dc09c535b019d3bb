/*
 * Defines the fixed set of configurable key slots, each with a wire id and a gesture kind, and
 * converts between slots and ids. fromWire looks ids up in a map built once from all entries, so a
 * lookup must match the id exactly, with no case folding or trimming.
 */
package hk.ixbenex.voiceime.ime

/** A stable identity for one key slot. [wire] is the slot's serialized id. */
enum class KeySlot(val wire: String, val kind: SlotKind) {
    ScreenshotTap("screenshot.tap", SlotKind.Tap),
    SpaceTap("space.tap", SlotKind.Tap),
    SpaceHold("space.hold", SlotKind.Hold),
    SpaceSwipe("space.swipe", SlotKind.Swipe),
    EnterHold("enter.hold", SlotKind.Hold),
    CommaDoubleTap("comma.double", SlotKind.Tap),
    Digit1Hold("digit.1.hold", SlotKind.Hold),
    Digit2Hold("digit.2.hold", SlotKind.Hold),
    Digit3Hold("digit.3.hold", SlotKind.Hold),
    Digit4Hold("digit.4.hold", SlotKind.Hold),
    Digit5Hold("digit.5.hold", SlotKind.Hold),
    Digit6Hold("digit.6.hold", SlotKind.Hold),
    Digit7Hold("digit.7.hold", SlotKind.Hold),
    Digit8Hold("digit.8.hold", SlotKind.Hold),
    Digit9Hold("digit.9.hold", SlotKind.Hold),
    Digit0Hold("digit.0.hold", SlotKind.Hold);

    /** The digit of a `digit.N.hold` slot, `null` for every other slot. */
    val digitChar: Char? get() = when (this) {
        Digit1Hold -> '1'
        Digit2Hold -> '2'
        Digit3Hold -> '3'
        Digit4Hold -> '4'
        Digit5Hold -> '5'
        Digit6Hold -> '6'
        Digit7Hold -> '7'
        Digit8Hold -> '8'
        Digit9Hold -> '9'
        Digit0Hold -> '0'
        else -> null
    }

    companion object {
        /**
         * Built from entries when the class initialises; if two slots shared a wire id, the later
         * entry would win.
         */
        private val BY_WIRE = entries.associateBy { it.wire }
        /** `null` for an unknown wire id. */
        fun fromWire(wire: String): KeySlot? = BY_WIRE[wire]
    }
}
