package hk.ixbenex.voiceime.ime

/** 筆劃 chip 帶的提交 payload;見 SuggestChip。 */
data class StrokePick(val prefix: String, val pattern: String)
