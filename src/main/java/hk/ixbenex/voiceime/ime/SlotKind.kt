package hk.ixbenex.voiceime.ime

/** The kind of slot a binding can occupy. */
enum class SlotKind { Chip, Tap, Hold, Swipe }
