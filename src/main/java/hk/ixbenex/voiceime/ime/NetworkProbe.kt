package hk.ixbenex.voiceime.ime

/** 看斷快判結果。Offline 拒辨；Online / Unknown 放行交後端。 */
enum class NetworkProbe {
    /** 有 active network 或有具 INTERNET 能力者 → 放行。 */
    Online,
    /** 無 active 亦無具 INTERNET 能力網絡，但有列出網絡 → 本地 offline 拒錄。 */
    Offline,
    /** 連網絡都列唔出 → 放行；不以未知判 offline，交後端真相。 */
    Unknown
}
