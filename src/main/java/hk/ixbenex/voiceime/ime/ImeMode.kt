/*
 * The two input modes: voice input and the English keyboard.
 */
package hk.ixbenex.voiceime.ime

internal enum class ImeMode { Voice, English }
