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
