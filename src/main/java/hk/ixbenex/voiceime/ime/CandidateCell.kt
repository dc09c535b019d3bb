/*
 * Grid placement of one candidate: zero-based row, starting column, and number of columns spanned.
 */
package hk.ixbenex.voiceime.ime

data class CandidateCell(val row: Int, val column: Int, val span: Int)
