/*
 * Lowercases a Cangjie code and keeps only its first and last keys, so "abcd" becomes "ad".
 */
package hk.ixbenex.voiceime.sucheng

/** Map a Cangjie [code] to its Sucheng code: first + last Cangjie key (two chars). */
fun cangjieToSucheng(code: String): String {
    val lower = code.lowercase()
    if (lower.length <= 2) return lower
    return lower.first().toString() + lower.last()
}
