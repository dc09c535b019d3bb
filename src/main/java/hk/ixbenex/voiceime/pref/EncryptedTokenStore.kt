/*
 * Keeps a single device token string under one key. It reads, writes and removes that token
 * through the SharedPreferences instance chosen when the object is built, and all three calls
 * share that instance.
 */
package hk.ixbenex.voiceime.pref

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** 设备令牌存储。加密存储初始化失败时回退普通 SharedPreferences。 */
class EncryptedTokenStore(context: Context) : TokenStore {
    /**
     * Picked once for each instance. Normally this is an encrypted file with an AES-256-GCM master
     * key. If any Exception is thrown during that setup, it is a plain private file with a
     * different name, so a token written into one file is never read from the other.
     */
    private val prefs: SharedPreferences =
        try {
            val masterKey = MasterKey.Builder(context.applicationContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                context.applicationContext,
                PREFS_FILE,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (e: Exception) {
            context.applicationContext.getSharedPreferences(FALLBACK_PREFS_FILE, Context.MODE_PRIVATE)
        }

    override fun get(): String? = prefs.getString(KEY_DEVICE_TOKEN, null)

    override fun set(token: String) {
        prefs.edit().putString(KEY_DEVICE_TOKEN, token).apply()
    }

    override fun clear() {
        prefs.edit().remove(KEY_DEVICE_TOKEN).apply()
    }

    private companion object {
        const val PREFS_FILE = "voice_ime"
        const val FALLBACK_PREFS_FILE = "voice_ime_token_fallback"
        const val KEY_DEVICE_TOKEN = "device_token"
    }
}
