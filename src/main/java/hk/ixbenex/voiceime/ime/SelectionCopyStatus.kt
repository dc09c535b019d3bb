package hk.ixbenex.voiceime.ime

// Without a usable range, an unconfirmed state waits; only a confirmed one dismisses.
enum class SelectionCopyStatus { Wait, Show, Dismiss }
