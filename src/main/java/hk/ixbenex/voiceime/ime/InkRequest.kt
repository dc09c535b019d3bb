package hk.ixbenex.voiceime.ime

/** Immutable generation-matched recogniser payload. */
data class InkRequest(val generation: Long, val strokes: List<InkStroke>)
