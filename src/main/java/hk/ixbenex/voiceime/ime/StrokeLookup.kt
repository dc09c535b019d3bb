/*
 * Holds stroke lookup results, with a visited count and a limited flag.
 */
package hk.ixbenex.voiceime.ime

data class StrokeLookup(val words: List<String>, val visited: Int = 0, val limited: Boolean = false)
