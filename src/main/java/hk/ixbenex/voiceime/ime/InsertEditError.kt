/*
 * Five values a caller can branch on; their declaration order fixes their ordinals.
 */
package hk.ixbenex.voiceime.ime

/** Rejection codes for an insert edit. */
enum class InsertEditError {
    Empty,
    Tab,
    Newline,
    TooLong,
    InsertCap,
}
