package hk.ixbenex.voiceime.ime

/**
 * The whole English draft is the [prefix] mirrored to the field's composing
 * region.
 */
data class EnglishDraft(val prefix: String = "")
