/*
 * Keeps the Sucheng user frequency table as one SharedPreferences string, parsed once and then
 * served from memory. record bumps the cached map and writes the whole formatted table back.
 */
package hk.ixbenex.voiceime.pref

import android.content.Context
import android.content.SharedPreferences
import hk.ixbenex.voiceime.sucheng.bumpUserFreq
import hk.ixbenex.voiceime.sucheng.formatUserFreq
import hk.ixbenex.voiceime.sucheng.parseUserFreq

/**
 * 速成用戶詞頻帳的持久化 store。此 class 只管 SharedPreferences I/O；
 * 首次 [load] 後快取於 memory，之後不重讀磁碟。
 * 寫入必須走 [record]，否則 in-memory 快照與 disk 不一致。
 */
class SuchengFreqStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
    private var cache: Map<String, Int>? = null

    fun load(): Map<String, Int> {
        cache?.let { return it }
        // A missing key reads as an empty string before parsing.
        val parsed = parseUserFreq(prefs.getString(KEY_FREQ, "").orEmpty())
        cache = parsed
        return parsed
    }

    /** 記錄一次 commit：[word] 為 [code] 候選，freq 遞增後寫盤。 */
    fun record(code: String, word: String) {
        // Calling load first means the bump starts from the stored counts even if load was never
        // called, and cache is set before the write so the next load sees it.
        val updated = bumpUserFreq(load(), code, word)
        cache = updated
        prefs.edit().putString(KEY_FREQ, formatUserFreq(updated)).apply()
    }

    private companion object {
        private const val PREFS_FILE = "voice_ime_sucheng_freq"
        private const val KEY_FREQ = "freq"
    }
}
