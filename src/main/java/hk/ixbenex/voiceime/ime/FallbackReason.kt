/*
 * Declares the four fallback reason values as a closed set.
 */
package hk.ixbenex.voiceime.ime

enum class FallbackReason { Null, Oversize, BadVersion, Garbage }
