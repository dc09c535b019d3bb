/*
 * Holds the three shift modes as a plain enum with no behavior.
 */
package hk.ixbenex.voiceime.ime

enum class ShiftState { Off, Once, Caps }
