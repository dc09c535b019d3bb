package hk.ixbenex.voiceime.ime

/** 按麥/提交決策所需的純輸入快照。 */
data class SessionFlags(
    val hasToken: Boolean,
    val hasMicPermission: Boolean,
    val voiceBlocked: Boolean,
    val online: Boolean,
)
