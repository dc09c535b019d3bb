/*
 * Holds one looked-up character with its numeric id and favorite flag.
 */
package hk.ixbenex.voiceime.pref

data class LookupEntry(
    val id: Long,
    val character: String,
    val favorite: Boolean,
)
