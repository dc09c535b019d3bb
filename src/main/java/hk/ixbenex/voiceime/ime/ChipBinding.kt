/*
 * Ties a chip to an action through its string identifier.
 */
package hk.ixbenex.voiceime.ime

data class ChipBinding(val actionId: String)
