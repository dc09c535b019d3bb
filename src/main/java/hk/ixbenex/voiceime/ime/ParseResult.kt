/*
 * A parsed action layout, with the reason it fell back to the default layout (null when the
 * stored text was used).
 */
package hk.ixbenex.voiceime.ime

data class ParseResult(val layout: ActionLayout, val fallback: FallbackReason?)
