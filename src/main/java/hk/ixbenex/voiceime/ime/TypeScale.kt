/*
 * Four text-size levels that set the font sizes of keys and chips.
 */
package hk.ixbenex.voiceime.ime

/** 排版尺寸四檔。 */
enum class TypeScale {
    Small,
    Default,
    Large,
    Extra
}
