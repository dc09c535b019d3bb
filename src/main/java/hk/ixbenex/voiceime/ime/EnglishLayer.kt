package hk.ixbenex.voiceime.ime

/** Keyboard page shown for English input: letters or one of two symbol pages. */
enum class EnglishLayer { Letters, Symbols, SymbolsMore }
