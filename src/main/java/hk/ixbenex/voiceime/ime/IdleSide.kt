/*
 * The two sides, left and right, an idle element can take.
 */
package hk.ixbenex.voiceime.ime

enum class IdleSide { Left, Right }
