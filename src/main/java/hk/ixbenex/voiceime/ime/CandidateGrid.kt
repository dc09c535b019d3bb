/*
 * Column count plus one cell per measured width, in input order, as candidateGrid builds it.
 */
package hk.ixbenex.voiceime.ime

data class CandidateGrid(val columns: Int, val cells: List<CandidateCell>)
