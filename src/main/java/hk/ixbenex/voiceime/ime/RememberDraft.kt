/*
 * The picks collected for the 「記住」 (Remember) chip: each part pairs a Sucheng code with the
 * character or phrase it produced, in pick order.
 */
package hk.ixbenex.voiceime.ime

data class RememberPart(val code: String, val char: String)

data class RememberDraft(val parts: List<RememberPart> = emptyList())
