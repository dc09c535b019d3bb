package hk.ixbenex.voiceime.ime

/** 麥鈕 ACTION_UP/CANCEL 依本次 down→up 時長的放開語義。 */
enum class MicRelease {
    /** 未起過錄：什麼都不做。 */
    Ignore,
    /** 長按放開（≥ [MIC_HOLD_MIN_MS]）：停錄送辨。 */
    StopRec,
    /** 離鍵或極短按（＜ [MIC_HOLD_MIN_MS]）：中止錄音，不送辨識。 */
    Abort,
}
