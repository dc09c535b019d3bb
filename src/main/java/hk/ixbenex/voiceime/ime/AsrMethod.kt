package hk.ixbenex.voiceime.ime

/**
 * 语音识别方式：
 * - Stream：通过 WebSocket 流式识别。
 * - HttpUpload：通过 HTTP 上传识别。
 * - Google：使用 Google 识别，不需要用户 token。
 */
enum class AsrMethod { Stream, HttpUpload, Google }
