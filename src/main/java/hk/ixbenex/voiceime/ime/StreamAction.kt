/*
 * Actions that the handling of websocket text frames produces. They cover composing text,
 * committing, stopping, falling back to HTTP, failing and closing.
 */
package hk.ixbenex.voiceime.ime

/** ws 文字幀事件驅動結果。 */
sealed class StreamAction {
    data object ClearComposing : StreamAction()
    data class Compose(val text: String) : StreamAction()
    data class Commit(val text: String) : StreamAction()
    data object SendStop : StreamAction()
    /** 回退 HTTP 辨識。 */
    data object FallbackHttp : StreamAction()
    /** 終態失敗，附錯誤碼。 */
    data class Fail(val code: String) : StreamAction()
    /** 關閉 ws。 */
    data object CloseSocket : StreamAction()
}
