/*
 * Maps each Enter caption to the string resource for the Enter key's label; the when is
 * exhaustive, so every caption must have a branch here.
 */
package hk.ixbenex.voiceime.keyboard

import hk.ixbenex.voiceime.R
import hk.ixbenex.voiceime.ime.EnterCaption

/** The Enter key's label as a string resource id. */
fun enterCaptionRes(caption: EnterCaption): Int = when (caption) {
    EnterCaption.Newline -> R.string.key_enter
    EnterCaption.Search -> R.string.key_enter_search
    EnterCaption.Go -> R.string.key_enter_go
    EnterCaption.Send -> R.string.key_enter_send
    EnterCaption.Next -> R.string.key_enter_next
    EnterCaption.Done -> R.string.key_enter_done
}
