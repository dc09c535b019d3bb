/*
 * The four visibility states a chip can take.
 */
package hk.ixbenex.voiceime.ime

enum class ChipVis { Shown, Disabled, Hidden, Reserved }
