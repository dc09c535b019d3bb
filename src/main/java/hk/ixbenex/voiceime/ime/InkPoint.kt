/*
 * One touch sample: its position and a timestamp in milliseconds.
 */
package hk.ixbenex.voiceime.ime

data class InkPoint(val x: Float, val y: Float, val timeMs: Long)
