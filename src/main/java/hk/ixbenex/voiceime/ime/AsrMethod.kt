package hk.ixbenex.voiceime.ime

/**
 * 语音识别方式：
 * - Stream：通过 WebSocket 流式识别。
 * - HttpUpload：通过 HTTP 上传识别。
 * - Google：使用 Google 识别，不需要用户 token。
 */
enum class AsrMethod { Stream, HttpUpload, Google }

/*
 * Converts AsrMethod to and from its stored string form. It also answers, per method, whether a
 * WebSocket is opened, whether a user token is needed and whether Google recognition is used.
 * parseAsrMethod falls back to Stream, so unknown or null stored values never fail.
 */

const val ASR_METHOD_STREAM = "stream"

const val ASR_METHOD_HTTP = "http"

const val ASR_METHOD_GOOGLE = "google"


/** 未知或缺省的存储值按 Stream 处理。 */
fun parseAsrMethod(stored: String?): AsrMethod =
    when (stored) {
        ASR_METHOD_HTTP -> AsrMethod.HttpUpload
        ASR_METHOD_GOOGLE -> AsrMethod.Google
        else -> AsrMethod.Stream
    }


fun asrMethodStored(method: AsrMethod): String =
    when (method) {
        AsrMethod.Stream -> ASR_METHOD_STREAM
        AsrMethod.HttpUpload -> ASR_METHOD_HTTP
        AsrMethod.Google -> ASR_METHOD_GOOGLE
    }


/** 只有流式方式会建立 WebSocket。 */
fun asrOpensWebSocket(method: AsrMethod): Boolean = method == AsrMethod.Stream


fun asrRequiresToken(method: AsrMethod): Boolean = method != AsrMethod.Google


fun asrUsesGoogle(method: AsrMethod): Boolean = method == AsrMethod.Google
