/*
 * Result of decideClipHistory: whether the clipboard history may open.
 */
package hk.ixbenex.voiceime.ime

enum class ClipHistoryGate { Ignore, Open }
