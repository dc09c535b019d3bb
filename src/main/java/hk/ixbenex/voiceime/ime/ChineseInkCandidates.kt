/*
 * Handwriting candidates the bar may show and commit: the recognizer's texts trimmed, keeping only
 * Chinese (CJK ideograph) ones, each once, in the recognizer's order.
 */
package hk.ixbenex.voiceime.ime

fun chineseInkCandidates(texts: List<String>): List<String> =
    texts.map { it.trim() }.filter { isCjkToken(it) }.distinct()
