/*
 * Kinds of entry allowed in a backup archive, as sorted by clipboardBackupEntry.
 */
package hk.ixbenex.voiceime.ime

internal enum class ClipboardBackupEntry { Manifest, Records, Image }
