package hk.ixbenex.voiceime.ime

/** Enter (⏎) key caption, chosen from the field's editor action (plain newline otherwise). */
enum class EnterCaption { Newline, Search, Go, Send, Next, Done }
