/*
 * A shortened suggestion list plus a flag saying whether more suggestions exist.
 */
package hk.ixbenex.voiceime.ime

data class CompactCandidates(val items: List<SuggestChip>, val hasMore: Boolean)
