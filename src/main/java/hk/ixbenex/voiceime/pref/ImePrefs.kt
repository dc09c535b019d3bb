/*
 * Reads and writes the keyboard's settings in one private SharedPreferences file. Most values are
 * stored as strings and turned into typed values by parse helpers and stored-form helpers from the
 * ime package. When a helper's stored form is null, the setter removes the key, so the next read
 * falls back to that getter's default. Every write uses apply, so each setter returns before the
 * disk write finishes. Update-check results are a group of keys written together, and they are
 * read back only when the version code and the APK name pass validation.
 */
package hk.ixbenex.voiceime.pref

import android.content.Context
import android.util.Log
import hk.ixbenex.voiceime.ime.ActionLayout
import hk.ixbenex.voiceime.ime.AppUpdateInfo
import hk.ixbenex.voiceime.ime.AsrMethod
import hk.ixbenex.voiceime.ime.DiagnosticUploadPolicy
import hk.ixbenex.voiceime.ime.FallbackReason
import hk.ixbenex.voiceime.ime.HandwritingAutoCommitSettings
import hk.ixbenex.voiceime.ime.ImeMode
import hk.ixbenex.voiceime.ime.ParseResult
import hk.ixbenex.voiceime.ime.StrokeKeys
import hk.ixbenex.voiceime.ime.TypeScale
import hk.ixbenex.voiceime.ime.parseActionLayoutResult
import hk.ixbenex.voiceime.ime.formatActionLayout
import hk.ixbenex.voiceime.ime.isSafeApkFile
import hk.ixbenex.voiceime.ime.parseAsrMethod
import hk.ixbenex.voiceime.ime.asrMethodStored
import hk.ixbenex.voiceime.ime.diagnosticUploadPolicy
import hk.ixbenex.voiceime.ime.diagnosticUploadStored
import hk.ixbenex.voiceime.ime.parseHandwritingAutoCommit
import hk.ixbenex.voiceime.ime.handwritingAutoCommitStored
import hk.ixbenex.voiceime.ime.parseStrokeKeys
import hk.ixbenex.voiceime.ime.strokeKeysStored
import hk.ixbenex.voiceime.ime.parseTypeScale
import hk.ixbenex.voiceime.ime.typeScaleStored
import hk.ixbenex.voiceime.ime.diagnosticTextEnabled
import hk.ixbenex.voiceime.ime.diagnosticTextStored

/** IME 用户偏好(不敏感,普通 SharedPreferences)。 */
class ImePrefs(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

    /**
     * When the key was never written this defaults to true, so the fallback stays on until the
     * user turns it off.
     */
    fun isHttpFallbackEnabled(): Boolean = prefs.getBoolean(KEY_HTTP_FALLBACK, true)

    /** 语音诊断日志上传策略;读取失败时按未设置处理。 */
    fun diagnosticUploadPolicy(): DiagnosticUploadPolicy =
        diagnosticUploadPolicy(runCatching { prefs.getString("voice_diagnostic_upload", null) }.getOrNull())

    /**
     * Pairs with diagnosticUploadPolicy(): a null stored form deletes the key, and that getter
     * then hands null to the policy parser.
     */
    fun setDiagnosticUploadPolicy(policy: DiagnosticUploadPolicy) {
        val stored = diagnosticUploadStored(policy)
        val editor = prefs.edit()
        // 存储值为 null 时清键
        if (stored == null) editor.remove("voice_diagnostic_upload")
        else editor.putString("voice_diagnostic_upload", stored)
        editor.apply()
    }

    /** 诊断文本开关;读取失败时按未设置处理。 */
    fun diagnosticTextEnabled(): Boolean =
        diagnosticTextEnabled(runCatching { prefs.getString("voice_diagnostic_text", null) }.getOrNull())

    /**
     * Follows the same remove-on-null rule as the upload policy setter, under its own key.
     */
    fun setDiagnosticTextEnabled(enabled: Boolean) {
        val stored = diagnosticTextStored(enabled)
        val editor = prefs.edit()
        if (stored == null) editor.remove("voice_diagnostic_text")
        else editor.putString("voice_diagnostic_text", stored)
        editor.apply()
    }

    fun setHttpFallbackEnabled(value: Boolean) {
        prefs.edit().putBoolean(KEY_HTTP_FALLBACK, value).apply()
    }

    /**
     * An unset key reads as "stream" before parsing, so the parser gets that string rather than
     * null.
     */
    fun asrMethod(): AsrMethod = parseAsrMethod(prefs.getString(KEY_ASR_METHOD, "stream"))

    fun setAsrMethod(method: AsrMethod) {
        prefs.edit().putString(KEY_ASR_METHOD, asrMethodStored(method)).apply()
    }

    /**
     * Clipboard history is on whenever the key is absent.
     */
    var isClipboardHistoryEnabled: Boolean
        get() = prefs.getBoolean(KEY_CLIP_HISTORY, true)
        set(value) {
            prefs.edit().putBoolean(KEY_CLIP_HISTORY, value).apply()
        }

    /** 手写自动上屏偏好。 */
    fun handwritingAutoCommit(): HandwritingAutoCommitSettings =
        parseHandwritingAutoCommit(prefs.getString(KEY_INK_AUTO_COMMIT, null))

    fun setHandwritingAutoCommit(settings: HandwritingAutoCommitSettings) {
        val stored = handwritingAutoCommitStored(settings)
        val editor = prefs.edit()
        if (stored == null) editor.remove(KEY_INK_AUTO_COMMIT)
        else editor.putString(KEY_INK_AUTO_COMMIT, stored)
        editor.apply()
    }

    /**
     * Once the key is removed, handwritingAutoCommit() parses null and returns whatever the parser
     * gives for the unset case.
     */
    fun clearHandwritingAutoCommit() {
        prefs.edit().remove(KEY_INK_AUTO_COMMIT).apply()
    }

    fun strokeKeys(): StrokeKeys = parseStrokeKeys(prefs.getString(KEY_STROKE_KEYS, null))

    fun setStrokeKeys(keys: StrokeKeys) {
        val stored = strokeKeysStored(keys)
        val editor = prefs.edit()
        if (stored == null) editor.remove(KEY_STROKE_KEYS)
        else editor.putString(KEY_STROKE_KEYS, stored)
        editor.apply()
    }

    /**
     * The next strokeKeys() call then parses null, just as it does after a null stored form in
     * setStrokeKeys.
     */
    fun clearStrokeKeys() {
        prefs.edit().remove(KEY_STROKE_KEYS).apply()
    }

    /** 当前模式。未设过即语音模式。 */
    fun imeMode(): ImeMode =
        if (prefs.getString(KEY_IME_MODE, MODE_VOICE) == MODE_ENGLISH) ImeMode.English
        else ImeMode.Voice

    /**
     * Any mode other than English is saved as voice. On the read side, imeMode() maps every stored
     * value except english, including unknown strings, back to Voice.
     */
    fun setImeMode(mode: ImeMode) {
        val stored = if (mode == ImeMode.English) MODE_ENGLISH else MODE_VOICE
        prefs.edit().putString(KEY_IME_MODE, stored).apply()
    }

    /** 原始落盘值(null=未设)。 */
    fun actionLayoutRaw(): String? = prefs.getString(KEY_ACTION_LAYOUT, null)

    /** 带回落语义的解析结果;发生回落时记警告日志。 */
    fun actionLayoutResult(): ParseResult {
        // Only reasons other than FallbackReason.Null are logged. The check runs on every call,
        // including each actionLayout() read, so a lasting fallback writes a warning each time the
        // layout is read.
        val result = parseActionLayoutResult(actionLayoutRaw())
        if (result.fallback != null && result.fallback != FallbackReason.Null) {
            Log.w("voiceime", "action_layout fallback=${result.fallback}")
        }
        return result
    }

    /** 当前动作行布局。 */
    fun actionLayout(): ActionLayout = actionLayoutResult().layout

    /**
     * Saves the text from formatActionLayout. actionLayoutRaw() returns exactly that string until
     * clearActionLayout() removes it.
     */
    fun setActionLayout(layout: ActionLayout) {
        prefs.edit().putString(KEY_ACTION_LAYOUT, formatActionLayout(layout)).apply()
    }

    fun clearActionLayout() {
        prefs.edit().remove(KEY_ACTION_LAYOUT).apply()
    }

    /** 字母行主字字号偏好(未设 = 默认)。 */
    fun letterTextScale(): TypeScale = parseTypeScale(prefs.getString(KEY_LETTER_TEXT, null))

    /**
     * Goes through writeScale, so writing TypeScale.Default deletes the key instead of storing a
     * value.
     */
    fun setLetterTextScale(scale: TypeScale) = writeScale(KEY_LETTER_TEXT, scale)

    // 自更新检查结果与跳过记录。

    /** 最近一次在线检查的 epoch-ms;0=从未。 */
    fun updateLastSuccessMs(): Long = prefs.getLong(KEY_UPDATE_CHECK_MS, 0L)

    /** 已确认的更新会话 id;-1=无。 */
    fun confirmedUpdateSessionId(): Int = prefs.getInt("update_confirmed_session", -1)

    /**
     * The id is stored as given with no range check, so passing -1 makes
     * confirmedUpdateSessionId() report none again.
     */
    fun markUpdateSessionConfirmed(id: Int) {
        prefs.edit().putInt("update_confirmed_session", id).apply()
    }

    /** 最新一次检查到的远端版本;无有效记录返回 null。 */
    fun updateRemote(): AppUpdateInfo? {
        // The code defaults to 0 and the APK name to null. A record comes back only when a
        // positive code and an APK name accepted by isSafeApkFile were both stored; for example,
        // code 0 with any name returns null.
        val code = prefs.getInt(KEY_UPDATE_CODE, 0)
        val apk = prefs.getString(KEY_UPDATE_APK, null) ?: return null
        if (code <= 0 || !isSafeApkFile(apk)) return null
        return AppUpdateInfo(
            versionCode = code,
            versionName = prefs.getString(KEY_UPDATE_NAME, "") ?: "",
            apkFile = apk,
            notes = prefs.getString(KEY_UPDATE_NOTES, "") ?: "",
            // -1 = 未知标记;>0 才回值。
            apkBytes = prefs.getLong("update_remote_bytes", -1).takeIf { it > 0 },
            sha256 = prefs.getString("update_remote_sha256", null),
        )
    }

    /** 写入一次检查结果及时间戳。 */
    fun setUpdateRemote(info: AppUpdateInfo, nowMs: Long) {
        // The timestamp and all fields share one editor and one apply, so they are committed
        // together. A null apkBytes is stored as -1, which updateRemote() reads back as null. A
        // null sha256 passed to putString removes that key.
        val editor = prefs.edit().putLong(KEY_UPDATE_CHECK_MS, nowMs)
        editor.putInt(KEY_UPDATE_CODE, info.versionCode)
            .putString(KEY_UPDATE_NAME, info.versionName)
            .putString(KEY_UPDATE_APK, info.apkFile)
            .putString(KEY_UPDATE_NOTES, info.notes)
            .putLong("update_remote_bytes", info.apkBytes ?: -1)
            .putString("update_remote_sha256", info.sha256)
        editor.apply()
    }

    /**
     * Returns 0 when nothing is skipped, because setSkippedUpdateCode removes the key for any code
     * ≤ 0.
     */
    fun skippedUpdateCode(): Int = prefs.getInt(KEY_UPDATE_SKIPPED, 0)

    /** 记下「跳过此版本」的版本号(≤0 即清掉)。 */
    fun setSkippedUpdateCode(code: Int) {
        if (code <= 0) prefs.edit().remove(KEY_UPDATE_SKIPPED).apply()
        else prefs.edit().putInt(KEY_UPDATE_SKIPPED, code).apply()
    }

    /** 联想候选词字号偏好(未设=默认)。 */
    fun suggestTextScale(): TypeScale = parseTypeScale(prefs.getString(KEY_SUGGEST_TEXT, null))

    fun setSuggestTextScale(scale: TypeScale) = writeScale(KEY_SUGGEST_TEXT, scale)

    /**
     * Shared by both scale setters, so choosing Default and never setting a value end in the same
     * state: the getter parses null.
     */
    private fun writeScale(key: String, scale: TypeScale) {
        // Default 清键,其余写入存储值。
        if (scale == TypeScale.Default) prefs.edit().remove(key).apply()
        else prefs.edit().putString(key, typeScaleStored(scale)).apply()
    }

    /**
     * These key strings are the names on disk. Renaming one leaves values already saved under the
     * old name unread.
     */
    private companion object {
        const val PREFS_FILE = "voice_ime_settings"
        const val KEY_HTTP_FALLBACK = "http_fallback"
        const val KEY_ASR_METHOD = "asr_method"
        const val KEY_CLIP_HISTORY = "clipboard_history"
        const val KEY_INK_AUTO_COMMIT = "handwriting_auto_commit"
        const val KEY_IME_MODE = "ime_mode"
        const val MODE_VOICE = "voice"
        const val MODE_ENGLISH = "english"
        const val KEY_ACTION_LAYOUT = "action_layout"
        const val KEY_UPDATE_CHECK_MS = "update_last_check_ms"
        const val KEY_UPDATE_CODE = "update_remote_code"
        const val KEY_UPDATE_NAME = "update_remote_name"
        const val KEY_UPDATE_APK = "update_remote_apk"
        const val KEY_UPDATE_NOTES = "update_remote_notes"
        const val KEY_UPDATE_SKIPPED = "update_skipped_code"
        const val KEY_LETTER_TEXT = "letter_text_scale"
        const val KEY_SUGGEST_TEXT = "suggest_text_scale"
        const val KEY_STROKE_KEYS = "stroke_keys"
    }
}
