/*
 * Maps an error code string to a fixed user-facing Chinese message. Several codes share one
 * message. Unknown codes pass through unchanged, so callers always get a displayable string.
 */
@file:JvmName("ErrorCopyKt")

package hk.ixbenex.voiceime.ime

fun userMessage(error: String): String = when (error) {
    "unauthorized", "revoked" -> "請到設定重新啟用"
    "no_permission" -> "需要麥克風權限"
    "rate_limited", "busy" -> "請稍等再試"
    "offline" -> "沒有網絡，請稍後再試"
    "timeout" -> "辨識逾時，請再講一次"
    "empty" -> "聽唔到，請再講一次"
    "quota_exceeded" -> "今日次數用完"
    "password" -> "此欄位不支援語音"
    "audio_too_long" -> "講得太長，最多 45 秒"
    "audio_invalid" -> "錄音失敗，請再試"
    "google_session_ended" -> "Google 語音未能維持持續收音，請改用串流模式"
    "google_unavailable" -> "此裝置未有 Google 語音辨識"
    "upstream_error" -> "辨識服務暫時不可用"
    else -> error
}
