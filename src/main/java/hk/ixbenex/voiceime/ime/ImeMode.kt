/*
 * The two input modes: voice input and the English keyboard.
 */
package hk.ixbenex.voiceime.ime

enum class ImeMode { Voice, English }
