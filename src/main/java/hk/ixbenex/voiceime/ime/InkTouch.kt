/*
 * Classification states of an ink touch: undecided, drawing, tap or cancelled.
 */
package hk.ixbenex.voiceime.ime

enum class InkTouch { Pending, Drawing, Tap, Cancelled }
