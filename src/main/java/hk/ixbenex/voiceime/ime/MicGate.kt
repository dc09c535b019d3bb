package hk.ixbenex.voiceime.ime

/** 按麥決定（按當下條件）：開設定 / 關麥 / 要求麥 / 開始錄 / 停止錄 / 忽略。 */
enum class MicGate {
    /**
     * Produced by onMicTap; decideMicPress turns StopRec into Ignore.
     */
    OpenSettings,
    RequestMic,
    Blocked,
    StartRec,
    StopRec,
    Ignore,
}
