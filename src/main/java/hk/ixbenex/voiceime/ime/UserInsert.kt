package hk.ixbenex.voiceime.ime

// A user-defined text snippet: its id, the label shown for it and the text it inserts.
data class UserInsert(val id: String, val label: String, val payload: String)
