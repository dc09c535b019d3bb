package hk.ixbenex.voiceime.ime

data class SelectionCopyDecision(
    val status: SelectionCopyStatus,
    val range: Pair<Int, Int>? = null
)
