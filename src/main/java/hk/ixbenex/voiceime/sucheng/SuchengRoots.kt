/*
 * Maps each a–z key to its Sucheng root glyph and builds alpha key labels that show the letter
 * with the root on a second line.
 */
package hk.ixbenex.voiceime.sucheng

/**
 * The 26 radical roots of the Sucheng (速成) keyboard, one root glyph per lowercase `a..z` key:
 *   a 日 b 月 c 金 d 木 e 水 f 火 g 土 h 竹 i 戈 j 十 k 大 l 中 m 一 n 弓 o 人 p 心
 *   q 手 r 口 s 尸 t 廿 u 山 v 女 w 田 x 難 y 卜 z 重
 */
internal val SUCHENG_ROOTS: Map<Char, String> = mapOf(
    'a' to "日", 'b' to "月", 'c' to "金", 'd' to "木", 'e' to "水", 'f' to "火",
    'g' to "土", 'h' to "竹", 'i' to "戈", 'j' to "十", 'k' to "大", 'l' to "中",
    'm' to "一", 'n' to "弓", 'o' to "人", 'p' to "心", 'q' to "手", 'r' to "口",
    's' to "尸", 't' to "廿", 'u' to "山", 'v' to "女", 'w' to "田", 'x' to "難",
    'y' to "卜", 'z' to "重",
)

/** The root glyph for a letter, or null for non-letters. */
fun suchengRoot(letter: Char): String? = SUCHENG_ROOTS[letter.lowercaseChar()]

/** Label for an alpha key: `"L\nroot"` when [showRoot], else just the letter. Shift uppercases. */
fun letterKeyLabel(lower: Char, shifted: Boolean, showRoot: Boolean = true): String {
    val ch = if (shifted) lower.uppercaseChar() else lower
    if (!showRoot) return ch.toString()
    // Non-letter keys have no root and get the plain character.
    val root = suchengRoot(lower) ?: return ch.toString()
    // For 'a' shifted this gives "A\n日".
    return "$ch\n$root"
}
