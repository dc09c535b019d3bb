/*
 * Decides whether voice input is blocked for an editor field. It checks the raw input type bits
 * first, then the autofill hints, and stops at the first match. It returns a block reason, or null
 * when recording may go ahead.
 */
package hk.ixbenex.voiceime.ime

// InputType 变体常量（隔平台常量故自备，与 android.text.InputType 同值）
const val TYPE_MASK_CLASS = 0x0000000F
const val TYPE_CLASS_TEXT = 0x00000001
const val TYPE_MASK_VARIATION = 0x00000FF0
const val TYPE_TEXT_VARIATION_PASSWORD = 0x00000080
const val TYPE_TEXT_VARIATION_VISIBLE_PASSWORD = 0x00000090
const val TYPE_TEXT_VARIATION_WEB_PASSWORD = 0x000000E0
const val TYPE_CLASS_NUMBER = 0x00000002
const val TYPE_NUMBER_VARIATION_PASSWORD = 0x00000010

private val PASSWORD_AUTOFILL_HINTS = setOf(
    "password", "newpassword", "creditcardnumber", "smsotpcode", "emailotpcode",
    "2faappotpcode", "phoneotp",
)

/**
 * 判你應唔應該喺呢個文本框用麥克風（敏感欄位唔錄音轉寫）。
 * 返回封鎖原因（應 pause 麥克風），或 null（正常錄音）。
 */
fun isVoiceDisabled(inputType: Int, autofillHints: Array<String>?): VoiceBlockReason? {
    // inputType 為 0（TYPE_NULL）：唔係文字欄位
    if (inputType == 0) return VoiceBlockReason.Unsupported
    // Class and variation are masked apart so each rule compares whole fields; 0x81 gives class
    // 0x1 (text) and variation 0x80, a text password.
    val klass = inputType and TYPE_MASK_CLASS
    val variation = inputType and TYPE_MASK_VARIATION
    // 普通密碼框：text 類 + password variation（TEXT/VISIBLE/WEB）
    if (klass == TYPE_CLASS_TEXT && (variation == TYPE_TEXT_VARIATION_PASSWORD ||
            variation == TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
            variation == TYPE_TEXT_VARIATION_WEB_PASSWORD)) return VoiceBlockReason.Password
    // 數字密碼：number 類 + number password variation
    if (klass == TYPE_CLASS_NUMBER && variation == TYPE_NUMBER_VARIATION_PASSWORD)
        // A number class with any other variation falls through to the hint check.
        return VoiceBlockReason.Password
    // autofill hint（password / OTP 等）認可的敏感欄位訊號
    autofillHints?.forEach { h ->
        val s = h.lowercase()
        // Hints are lowercased first, so "Password" still matches; the prefix test also catches
        // any hint that starts with smsotpcode.
        if (s in PASSWORD_AUTOFILL_HINTS || s.startsWith("smsotpcode"))
            return VoiceBlockReason.Password
    }
    // Also reached when hints are null or empty and no type rule matched.
    return null
}
