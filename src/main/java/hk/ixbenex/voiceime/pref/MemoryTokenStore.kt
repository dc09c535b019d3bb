/*
 * Holds at most one token in a field, so it lasts only as long as this object.
 */
package hk.ixbenex.voiceime.pref

/** In-memory [TokenStore]. */
class MemoryTokenStore : TokenStore {
    private var token: String? = null

    override fun get(): String? = token

    override fun set(token: String) {
        // Overwrites any token set earlier.
        this.token = token
    }

    override fun clear() {
        // After this, get returns null until set is called again.
        token = null
    }
}
