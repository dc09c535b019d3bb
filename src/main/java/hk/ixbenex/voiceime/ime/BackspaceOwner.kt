package hk.ixbenex.voiceime.ime

/**
 * 退格键的归属：编辑中的文本、联想态或输入框本身。
 */
enum class BackspaceOwner { Composing, Assoc, Field }
