package hk.ixbenex.voiceime.ime

/**
 * 筆劃鍵佈局:letters 依筆劃次序列出各筆劃對應的字母,存放格式為 `v1:<letters>`。
 * pattern 永遠由字母所在位置對應的筆劃產生,字母本身可重排而不影響編碼。
 */
data class StrokeKeys(val letters: String = "uiojkl")
