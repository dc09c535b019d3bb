/*
 * Keeps user-added phrases as one formatted SharedPreferences string. add and remove each reload
 * the list, change it through addUserPhrase or removeUserPhrase, and write the whole list back;
 * nothing is cached between calls.
 */
package hk.ixbenex.voiceime.pref

import android.content.Context
import android.content.SharedPreferences
import hk.ixbenex.voiceime.ime.UserPhrase
import hk.ixbenex.voiceime.ime.addUserPhrase
import hk.ixbenex.voiceime.ime.removeUserPhrase
import hk.ixbenex.voiceime.sucheng.formatUserPhrases
import hk.ixbenex.voiceime.sucheng.parseUserPhrases

/**
 * 用戶加詞嘅 store。每次 [load] 都由 SharedPreferences 讀；
 * mutate 路徑係 [add] / [remove] / [clear]。
 */
class UserPhrasesStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

    /**
     * A missing key yields an empty string for parseUserPhrases.
     */
    fun load(): List<UserPhrase> = parseUserPhrases(prefs.getString(KEY, "").orEmpty())

    fun add(enc: String, word: String) {
        write(addUserPhrase(load(), enc, word))
    }

    fun remove(enc: String, word: String) {
        write(removeUserPhrase(load(), enc, word))
    }

    fun clear() {
        prefs.edit().remove(KEY).apply()
    }

    private fun write(entries: List<UserPhrase>) {
        // An empty list removes the key instead of storing an empty string, which leaves the same
        // state as clear.
        if (entries.isEmpty()) {
            prefs.edit().remove(KEY).apply()
        } else {
            prefs.edit().putString(KEY, formatUserPhrases(entries)).apply()
        }
    }

    private companion object {
        const val PREFS_FILE = "voice_ime_user_phrases"
        const val KEY = "phrases"
    }
}
