/*
 * The characters of a text that the lookup (查碼) history records: each CJK ideograph, one code
 * point at a time, in text order, repeats kept.
 */
package hk.ixbenex.voiceime.ime

fun lookupCharacters(text: String): List<String> =
    text.codePoints().toArray().map { String(Character.toChars(it)) }.filter { isCjkToken(it) }
