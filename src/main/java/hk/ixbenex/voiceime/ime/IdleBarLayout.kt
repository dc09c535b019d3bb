/*
 * Chips placed on the left and right of the idle bar.
 */
package hk.ixbenex.voiceime.ime

data class IdleBarLayout(
    val left: List<ChipBinding>,
    val right: List<ChipBinding>,
)
