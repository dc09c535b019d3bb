package hk.ixbenex.voiceime.ime

// Kind of editor field, derived from its inputType and autofill hints.
enum class FieldKind { Text, Password, Number }
