/*
 * One suggestion chip: its text, flags, candidate kind and optional stroke pick.
 */
package hk.ixbenex.voiceime.ime

data class SuggestChip(val text: String, val learned: Boolean = false, val remember: Boolean = false, val kind: CandidateKind = CandidateKind.Unspecified, val strokePick: StrokePick? = null)
