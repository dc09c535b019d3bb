/*
 * One stroke, held as an ordered list of touch samples.
 */
package hk.ixbenex.voiceime.ime

data class InkStroke(val points: List<InkPoint>)
