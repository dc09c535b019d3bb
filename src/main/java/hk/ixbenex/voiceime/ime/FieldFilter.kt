/*
 * Two field filter values, Always and TextOnly, with no behaviour attached.
 */
package hk.ixbenex.voiceime.ime

enum class FieldFilter { Always, TextOnly }
