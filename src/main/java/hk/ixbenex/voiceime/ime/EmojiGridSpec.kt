/*
 * Grid shape; rows may be fractional, for example 3.5.
 */
package hk.ixbenex.voiceime.ime

data class EmojiGridSpec(val columns: Int, val rows: Float)
