package hk.ixbenex.voiceime.ime

/**
 * Registry spec for an action. [fieldFilter], [hideWhenBarLocked] and
 * [disableWhenVoiceBlocked] drive the chip's visibility.
 */
data class ActionSpec(
    val id: String,
    val label: String,
    val fieldFilter: FieldFilter,
    val hideWhenBarLocked: Boolean,
    val disableWhenVoiceBlocked: Boolean = false,
    val idleGesture: IdleGesture = IdleGesture.Tap,
    val secondaryId: String? = null,
    /** The slot kinds this action can occupy. */
    val slotKinds: Set<SlotKind>,
)
