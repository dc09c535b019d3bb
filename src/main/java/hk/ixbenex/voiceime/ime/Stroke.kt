/*
 * Each stroke kind carries a one-char code and a display symbol; Any is the wildcard.
 */
package hk.ixbenex.voiceime.ime

/**
 * 笔划：五种基本笔划（h/s/p/n/z）加通配 `?`，各带显示符号。
 */
enum class Stroke(val code: Char, val symbol: String) {
    Horizontal('h', "一"),
    Vertical('s', "丨"),
    Falling('p', "丿"),
    Dot('n', "丶"),
    Fold('z', "フ"),
    Any('?', "*"),
}
