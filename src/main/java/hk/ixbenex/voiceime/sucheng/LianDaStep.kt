package hk.ixbenex.voiceime.sucheng

/** One candidate for a run of [codeLength] Sucheng keys; [score] ranks it against alternatives. */
data class LianDaStep(val codeLength: Int, val word: String, val score: Int)
