/*
 * Clipboard history entry counts by kind, with image and database sizes.
 */
package hk.ixbenex.voiceime.pref

data class ClipboardStats(
  val total: Long,
  val texts: Long,
  val images: Long,
  val favorites: Long,
  val imageBytes: Long,
  val databaseBytes: Long,
)
