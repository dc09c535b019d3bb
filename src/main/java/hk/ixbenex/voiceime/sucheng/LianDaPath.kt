package hk.ixbenex.voiceime.sucheng

/** A partial path through the Sucheng code string: accumulated [word] text and its search [score]. */
internal data class LianDaPath(val word: String, val score: Int)
