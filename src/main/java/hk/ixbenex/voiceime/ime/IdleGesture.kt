/*
 * Two gesture kinds: a tap and a hold.
 */
package hk.ixbenex.voiceime.ime

enum class IdleGesture { Tap, Hold }
