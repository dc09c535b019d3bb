/*
 * Holds one page of lookup entries plus both list sizes.
 */
package hk.ixbenex.voiceime.pref

data class LookupPage(val recentCount: Int, val favoriteCount: Int, val entries: List<LookupEntry>)
