/*
 * A rectangle in screen pixels, used to place the selection popup.
 */
package hk.ixbenex.voiceime.ime

data class PopupBounds(val left: Float, val top: Float, val right: Float, val bottom: Float)
