/*
 * Result of decideClipCapture: whether a copied clip is stored or dropped.
 */
package hk.ixbenex.voiceime.ime

enum class ClipCapture { Ignore, Capture }
