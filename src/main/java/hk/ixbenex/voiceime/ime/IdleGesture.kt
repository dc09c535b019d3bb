/*
 * Two gesture kinds: a tap and a hold.
 */
package hk.ixbenex.voiceime.ime

internal enum class IdleGesture { Tap, Hold }
