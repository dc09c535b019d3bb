/*
 * Classifies an editor field from its packed inputType bits and autofill hints. It decides whether
 * voice is blocked, which field kind the UI uses and whether personalized learning is allowed.
 * Every test splits inputType with the masks into a class and a variation, then compares exact
 * values. isMaskedPassword is the shared core of isVoiceDisabled and fieldKind, so changing it
 * moves both.
 */
@file:JvmName("FieldPolicyKt")

package hk.ixbenex.voiceime.ime

/**
 * The two masks never overlap: class is bits 0-3 and variation is bits 4-11.
 */
const val TYPE_MASK_CLASS = 0x0000000F
const val TYPE_MASK_VARIATION = 0x00000FF0

// Masked TEXT variations
const val TYPE_TEXT_VARIATION_PASSWORD = 0x00000080
const val TYPE_TEXT_VARIATION_VISIBLE_PASSWORD = 0x00000090
const val TYPE_TEXT_VARIATION_WEB_PASSWORD = 0x000000E0

// Input classes
const val TYPE_CLASS_NUMBER = 0x00000002
const val TYPE_CLASS_PHONE = 0x00000003
const val TYPE_CLASS_DATETIME = 0x00000004
const val TYPE_CLASS_TEXT = 0x00000001

// Masked NUMBER variation
const val TYPE_NUMBER_VARIATION_PASSWORD = 0x00000010

// Autofill hints for fields that are sensitive inputs beyond the inputType check. `smsotpcode`
// subsumes `smsotpcode_either`.
private val PASSWORD_AUTOFILL_HINTS = setOf(
    "password", "newpassword", "creditcardnumber", "smsotpcode", "emailotpcode", "2faappotpcode", "phoneotp",
)

fun isMaskedPassword(inputType: Int, autofillHints: Array<out String>?): Boolean {
    val cls = inputType and TYPE_MASK_CLASS
    val variation = inputType and TYPE_MASK_VARIATION
    // Example: inputType 0x81 gives class 0x1 and variation 0x80, so it counts as masked.
    if (cls == TYPE_CLASS_TEXT &&
        (variation == TYPE_TEXT_VARIATION_PASSWORD || variation == TYPE_TEXT_VARIATION_WEB_PASSWORD)
    ) return true
    if (cls == TYPE_CLASS_NUMBER && variation == TYPE_NUMBER_VARIATION_PASSWORD) return true
    autofillHints?.forEach { hint ->
        val h = hint.lowercase()
        // Hints compare case-insensitively, and any hint starting with smsotpcode matches,
        // including suffixed variants.
        if (h in PASSWORD_AUTOFILL_HINTS || h.startsWith("smsotpcode")) return true
    }
    return false
}

/**
 * The single policy deciding when voice is blocked for a field.
 */
fun isVoiceDisabled(inputType: Int, autofillHints: Array<out String>?): VoiceBlockReason? = when {
    // Order matters here. inputType 0 returns Unsupported before any password test. The visible
    // variation 0x90 is checked on its own because isMaskedPassword rejects it.
    inputType == 0 -> VoiceBlockReason.Unsupported
    isMaskedPassword(inputType, autofillHints) -> VoiceBlockReason.Password
    // Visible passwords are not masked but still block voice.
    (inputType and TYPE_MASK_CLASS) == TYPE_CLASS_TEXT &&
        (inputType and TYPE_MASK_VARIATION) == TYPE_TEXT_VARIATION_VISIBLE_PASSWORD -> VoiceBlockReason.Password
    else -> null
}

/**
 * Derives the field kind from the raw inputType for the layout/UI. Password is masked; Number is
 * numeric (number/phone/datetime); Text is everything else.
 */
fun fieldKind(inputType: Int, autofillHints: Array<out String>?): FieldKind =
    when {
        // Tested first, so a numeric password (class 0x2, variation 0x10) becomes Password, not
        // Number. Visible passwords fall through to Text.
        isMaskedPassword(inputType, autofillHints) -> FieldKind.Password
        (inputType and TYPE_MASK_CLASS) == TYPE_CLASS_NUMBER ||
        (inputType and TYPE_MASK_CLASS) == TYPE_CLASS_PHONE ||
        (inputType and TYPE_MASK_CLASS) == TYPE_CLASS_DATETIME -> FieldKind.Number
        else -> FieldKind.Text
    }

/**
 * Voice input is hidden for every field kind except Text.
 */
fun fieldHidesVoice(kind: FieldKind): Boolean = kind != FieldKind.Text

/**
 * Personalized learning is off for password fields and when the editor sets
 * IME_FLAG_NO_PERSONALIZED_LEARNING (0x01000000).
 */
fun personalizedLearningAllowed(kind: FieldKind, imeOptions: Int): Boolean =
    kind != FieldKind.Password && (imeOptions and 0x01000000) == 0

/**
 * Whether committed text may go into the lookup history: the personalized learning rule applied to
 * the field's kind.
 */
fun lookupRecordingAllowed(inputType: Int, autofillHints: Array<out String>?, imeOptions: Int): Boolean =
    personalizedLearningAllowed(fieldKind(inputType, autofillHints), imeOptions)
