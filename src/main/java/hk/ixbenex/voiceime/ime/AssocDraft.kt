package hk.ixbenex.voiceime.ime

/** 联想草稿：[stem] 为查表用的末尾最多 2 个码点，[hops] 为已连续联想的次数。 */
data class AssocDraft(
    val stem: String = "",
    val hops: Int = 0,
)
