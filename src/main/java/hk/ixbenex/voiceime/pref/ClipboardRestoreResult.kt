/*
 * Counts of restored history entries that were added or merged.
 */
package hk.ixbenex.voiceime.pref

data class ClipboardRestoreResult(val added: Long, val merged: Long)
