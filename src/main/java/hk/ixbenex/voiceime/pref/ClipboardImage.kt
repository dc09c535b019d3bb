/*
 * Pairs an image's stored name with its MIME type.
 */
package hk.ixbenex.voiceime.pref

data class ClipboardImage(val name: String, val mime: String)
