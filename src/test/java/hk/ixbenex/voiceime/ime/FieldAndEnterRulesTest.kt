/*
 * Checks the pure rules behind field handling. These rules map an input type and autofill hints to
 * a voice block reason and a keyboard kind, and an input type and IME options to what enter does
 * and which caption it shows.
 */
package hk.ixbenex.voiceime.ime

import android.text.InputType
import android.view.inputmethod.EditorInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FieldAndEnterRulesTest {
    private val text = InputType.TYPE_CLASS_TEXT

    @Test fun passwordsBlockVoiceAndNumbersGetTheNumberBoard() {
        assertEquals(VoiceBlockReason.Password, isVoiceDisabled(text or InputType.TYPE_TEXT_VARIATION_PASSWORD, null))
        assertEquals(VoiceBlockReason.Password, isVoiceDisabled(text or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, null))
        // An autofill hint alone can mark a plain text field as a password.
        assertEquals(VoiceBlockReason.Password, isVoiceDisabled(text, arrayOf("smsOTPCode_either")))
        // An input type of 0 gives Unsupported rather than Password.
        assertEquals(VoiceBlockReason.Unsupported, isVoiceDisabled(0, null))
        assertNull(isVoiceDisabled(text, arrayOf("name")))
        assertEquals(FieldKind.Password, fieldKind(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD, null))
        assertEquals(FieldKind.Number, fieldKind(InputType.TYPE_CLASS_PHONE, null))
        // A visible password in the text class still gets the Text keyboard, although it blocks
        // voice.
        assertEquals(FieldKind.Text, fieldKind(text or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, null))
    }

    @Test fun enterPerformsSingleLineActionsAndOtherwiseInsertsNewline() {
        assertEquals(EnterDecision.EditorAction(EditorInfo.IME_ACTION_SEND), decideEnter(text, EditorInfo.IME_ACTION_SEND))
        // A multi-line field inserts a newline for Done but still performs Search.
        assertEquals(EnterDecision.Newline, decideEnter(text or InputType.TYPE_TEXT_FLAG_MULTI_LINE, EditorInfo.IME_ACTION_DONE))
        assertEquals(EnterDecision.EditorAction(EditorInfo.IME_ACTION_SEARCH),
            decideEnter(text or InputType.TYPE_TEXT_FLAG_MULTI_LINE, EditorInfo.IME_ACTION_SEARCH))
        // The no-enter-action flag turns enter into a newline even on a single-line field.
        assertEquals(EnterDecision.Newline, decideEnter(text, EditorInfo.IME_ACTION_DONE or EditorInfo.IME_FLAG_NO_ENTER_ACTION))
        assertEquals(EnterCaption.Go, enterCaption(decideEnter(text, EditorInfo.IME_ACTION_GO)))
        // An action with no caption of its own, such as Previous, is captioned as newline.
        assertEquals(EnterCaption.Newline, enterCaption(EnterDecision.EditorAction(EditorInfo.IME_ACTION_PREVIOUS)))
    }
}
