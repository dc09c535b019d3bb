package hk.ixbenex.voiceime.ime

/** 把稳定机读 error code 翻成中文用户文案；未知错误码原样返回。 */
fun userMessage(error: String): String = when (error) {
    "quota_exceeded" -> "今日次數用完"
    "offline" -> "沒有網絡，請稍後再試"
    "unauthorized", "revoked" -> "請到設定重新啟用"
    "no_permission" -> "需要麥克風權限"
    "rate_limited", "busy" -> "請稍等再試"
    "timeout" -> "辨識逾時，請再講一次"
    "audio_too_long" -> "講得太長，最多 45 秒"
    "audio_invalid" -> "錄音失敗，請再試"
    "upstream_error" -> "辨識服務暫時不可用"
    "empty" -> "聽唔到，請再講一次"
    "password" -> "此欄位不支援語音"
    else -> error
}
