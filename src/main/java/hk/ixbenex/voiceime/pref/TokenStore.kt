package hk.ixbenex.voiceime.pref

/** Holds the device token. */
interface TokenStore {
    /**
     * Null when nothing has been set, or after clear().
     */
    fun get(): String?

    fun set(token: String)

    fun clear()
}
