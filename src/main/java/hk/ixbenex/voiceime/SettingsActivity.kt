/*
 * Hosts the keyboard's settings screen: four tabs managed by SettingsPager, switches and radio
 * groups that write straight into ImePrefs, and a status line showing the device's remaining daily
 * quota from VoiceImeApi. Network, clipboard-store and diagnostics work runs on one background
 * executor, and each result returns through runOnUiThread with an isDestroyed check before
 * touching views. On every resume the activity re-checks the stored device key: without one it
 * enrolls silently and then fetches quota, and with one it fetches directly. A redeemed invite
 * code replaces the stored key, and the install-intent, phrase, screenshot-permission and
 * crash-log sections are refreshed on resume.
 */
package hk.ixbenex.voiceime

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PersistableBundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import hk.ixbenex.voiceime.ime.AsrMethod
import hk.ixbenex.voiceime.ime.DiagnosticUploadPolicy
import hk.ixbenex.voiceime.ime.TypeScale
import hk.ixbenex.voiceime.ime.asrOpensWebSocket
import hk.ixbenex.voiceime.ime.asrUsesGoogle
import hk.ixbenex.voiceime.ime.userMessage
import hk.ixbenex.voiceime.net.ApiResult
import hk.ixbenex.voiceime.net.DeviceRegistration
import hk.ixbenex.voiceime.net.VoiceImeApi
import hk.ixbenex.voiceime.net.apiBaseUrl
import hk.ixbenex.voiceime.net.okHttpTransport
import hk.ixbenex.voiceime.pref.ClipboardStore
import hk.ixbenex.voiceime.pref.EncryptedTokenStore
import hk.ixbenex.voiceime.pref.ImePrefs
import hk.ixbenex.voiceime.pref.TokenStore
import hk.ixbenex.voiceime.pref.UserPhrasesStore
import hk.ixbenex.voiceime.voice.VoiceDiagnostics
import java.util.concurrent.Executors

/**
 * 設定 Activity：輸入邀請碼 → [VoiceImeApi.redeem] → 保存裝置金鑰 → 顯示剩餘今日額度。
 * 亦顯示目前服務狀態（開/關、今日剩餘）。
 */
class SettingsActivity : Activity() {

    companion object {
        /** 傳入 [TAB_ABOUT] 可直接顯示關於頁。 */
        const val EXTRA_TAB = "tab"
        /**
         * Extra value that onCreate and onNewIntent map to tab index 3, the last page.
         */
        const val TAB_ABOUT = "about"
    }

    /**
     * A single worker thread, so background tasks run one at a time in submission order. For
     * example, a redeem queued behind a quota fetch waits for that fetch to finish.
     */
    private val io = Executors.newSingleThreadExecutor()
    private lateinit var api: VoiceImeApi
    private lateinit var tokenStore: TokenStore
    private lateinit var imePrefs: ImePrefs
    private lateinit var pager: SettingsPager
    private lateinit var statusView: TextView
    private lateinit var codeInput: EditText
    /**
     * These section helpers are nullable because they are created near the end of onCreate.
     * onNewIntent's `!!` assumes onCreate has already run.
     */
    private var updateUi: AppUpdateUi? = null
    private var phrasesUi: UserPhrasesUi? = null
    /** 設定頁「截圖權限」區塊；onResume 時重畫。 */
    private var screenshotPermission: ScreenshotPermissionUi? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // The tab and page lists are parallel, so index i of one belongs to index i of the other.
        // That is why 3 means the about page throughout this class.
        pager = SettingsPager(
            listOf(
                findViewById(R.id.tab_voice),
                findViewById(R.id.tab_look),
                findViewById(R.id.tab_keys),
                findViewById(R.id.tab_about),
            ),
            listOf(
                findViewById(R.id.page_voice),
                findViewById(R.id.page_look),
                findViewById(R.id.page_keys),
                findViewById(R.id.page_about),
            ),
        )
        // A saved tab in 0..3 wins; a missing key yields -1 and falls through. For example, a
        // restore with 2 shows tab 2, a fresh launch with EXTRA_TAB "about" shows 3, and anything
        // else shows 0.
        pager.show(
            (savedInstanceState?.getInt("selected_tab", -1)).takeIf { it in 0..3 }
                ?: if (intent.getStringExtra(EXTRA_TAB) == TAB_ABOUT) 3 else 0,
        )

        tokenStore = EncryptedTokenStore(this)
        imePrefs = ImePrefs(this)
        HandwritingSettingsUi(this, imePrefs).bind()
        StrokeSettingsUi(this, imePrefs).bind()

        // ASR 方法：以持久化值勾選 RadioGroup。
        // 「保留 HTTP 後備」開關只在會開 WebSocket 的方法下顯示（見 applyAsrDependentUi）。
        val asrGroup = findViewById<RadioGroup>(R.id.asr_method)
        val fallbackRow = findViewById<View>(R.id.http_fallback_row)
        val googleHint = findViewById<View>(R.id.asr_google_hint)
        val fallbackSwitch = findViewById<Switch>(R.id.http_fallback)
        val savedAsr = imePrefs.asrMethod()
        // The saved value is checked before the listener is attached, so this initial check does
        // not write the preference back. The visibility call that follows sets the dependent rows
        // for the saved method.
        asrGroup.check(asrRadioId(savedAsr))
        applyAsrDependentUi(savedAsr, fallbackRow, googleHint)
        // Each selection is persisted at once, and the dependent rows are shown or hidden to match
        // the new method.
        asrGroup.setOnCheckedChangeListener { _, checkedId ->
            val method = asrMethodFromRadio(checkedId)
            imePrefs.setAsrMethod(method)
            applyAsrDependentUi(method, fallbackRow, googleHint)
        }
        fallbackSwitch.isChecked = imePrefs.isHttpFallbackEnabled()
        fallbackSwitch.setOnCheckedChangeListener { _, on -> imePrefs.setHttpFallbackEnabled(on) }

        // 剪貼簿歷史：啟停開關 + 一鍵清空（清空為破壞性操作，先確認）。
        val historySwitch = findViewById<Switch>(R.id.clipboard_history)
        historySwitch.isChecked = imePrefs.isClipboardHistoryEnabled
        historySwitch.setOnCheckedChangeListener { _, on -> imePrefs.isClipboardHistoryEnabled = on }
        findViewById<Button>(R.id.clear_clipboard).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("清空全部剪貼歷史？")
                .setMessage("所有文字及已保存圖片都會刪除，無法還原。")
                .setNegativeButton("取消", null)
                .setPositiveButton("清空") { _, _ ->
                    io.execute {
                        // `use` closes the store after clear. runCatching turns any exception from
                        // opening, clearing or closing into the failure toast instead of a crash
                        // on the worker thread.
                        val cleared = runCatching { ClipboardStore(this).use(ClipboardStore::clear) }.isSuccess
                        runOnUiThread {
                            // The clear may finish after the activity is gone, and a toast against
                            // a destroyed activity is skipped.
                            if (!isDestroyed) {
                                Toast.makeText(
                                    this,
                                    if (cleared) R.string.clipboard_cleared else R.string.clipboard_store_failed,
                                    Toast.LENGTH_SHORT,
                                ).show()
                            }
                        }
                    }
                }
                .show()
        }

        // 管理歷史：開 ClipboardActivity。
        findViewById<Button>(R.id.manage_clipboard).setOnClickListener {
            startActivity(Intent(this, ClipboardActivity::class.java))
        }

        // 按鍵排序：開 ActionLayoutActivity 自訂佈局。
        findViewById<Button>(R.id.open_action_layout).setOnClickListener {
            startActivity(Intent(this, ActionLayoutActivity::class.java))
        }

        // 字型大小：字母按鍵、建議列各一組（小／預設／大／特大）。
        val letterScale = findViewById<RadioGroup>(R.id.letter_text_scale)
        // Both groups share typeScaleFromRadio, but each needs its own id mapping to set the
        // initial check.
        bindTypeScale(letterScale, imePrefs.letterTextScale(), ::letterScaleRadioId) { imePrefs.setLetterTextScale(typeScaleFromRadio(it)) }
        val suggestScale = findViewById<RadioGroup>(R.id.suggest_text_scale)
        bindTypeScale(suggestScale, imePrefs.suggestTextScale(), ::suggestScaleRadioId) { imePrefs.setSuggestTextScale(typeScaleFromRadio(it)) }

        api = VoiceImeApi(baseUrl = apiBaseUrl(), transport = okHttpTransport())
        statusView = findViewById(R.id.settings_status)
        codeInput = findViewById(R.id.invite_code)
        findViewById<TextView>(R.id.privacy).setText(getString(R.string.settings_privacy))
        findViewById<Button>(R.id.submit).setOnClickListener { redeem() }
        findViewById<Button>(R.id.open_permission).setOnClickListener { openAppDetailsSettings() }
        // The update helper shares this activity's executor, so its background work queues with
        // the quota and clipboard tasks.
        updateUi = AppUpdateUi(this, imePrefs, api, io).also { it.bind() }
        phrasesUi = UserPhrasesUi(this, UserPhrasesStore(this)).also { it.bind() }
        screenshotPermission = ScreenshotPermissionUi(this).also { it.bind() }
        bindCrashLog()
        bindVoiceDiagnostics()
        val diagnosticSwitch = findViewById<Switch>(R.id.voice_diagnostic_upload)
        // Only Auto shows as on. Toggling writes Auto or Local, and VoiceDiagnostics is notified
        // after the preference is stored.
        diagnosticSwitch.isChecked =
            imePrefs.diagnosticUploadPolicy() == DiagnosticUploadPolicy.Auto
        diagnosticSwitch.setOnCheckedChangeListener { _, enabled ->
            imePrefs.setDiagnosticUploadPolicy(
                if (enabled) DiagnosticUploadPolicy.Auto else DiagnosticUploadPolicy.Local,
            )
            VoiceDiagnostics.policyChanged(this)
        }
        val diagnosticTextSwitch = findViewById<Switch>(R.id.voice_diagnostic_text)
        diagnosticTextSwitch.isChecked = imePrefs.diagnosticTextEnabled()
        diagnosticTextSwitch.setOnCheckedChangeListener { _, enabled ->
            imePrefs.setDiagnosticTextEnabled(enabled)
            VoiceDiagnostics.policyChanged(this)
        }
        // The launch intent is passed on here, and onNewIntent does the same for later intents.
        updateUi!!.onInstallIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls see this intent rather than the launch one.
        setIntent(intent)
        // Other intents leave the current tab unchanged.
        if (intent.getStringExtra(EXTRA_TAB) == TAB_ABOUT) pager.show(3)
        updateUi!!.onInstallIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // This key is read back in onCreate, where values outside 0..3 are ignored.
        outState.putInt("selected_tab", pager.selectedIndex)
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        // flushPending runs before bindCrashLog re-reads the log on this resume.
        CrashLog.flushPending(this)
        // The quota status is fetched again on every resume, so each return to the screen makes at
        // least one network call.
        refreshMe()
        // Rebinding on each resume picks up a log written since the screen was created. An empty
        // log disables the button again.
        bindCrashLog()
        updateUi?.onResume()
        phrasesUi?.render()
        // 從系統設定返回時重畫截圖權限狀態。
        screenshotPermission?.refresh()
    }

    /** 權限對話結果交給截圖權限區塊重畫。 */
    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        screenshotPermission?.onPermissionResult(requestCode)
    }

    override fun onDestroy() {
        // shutdownNow drops queued tasks and interrupts the running one. Callbacks already posted
        // still check isDestroyed before touching views.
        io.shutdownNow()
        super.onDestroy()
    }

    /** 送出邀請碼兌換（非阻塞，結果回主執行緒更新狀態）。 */
    private fun redeem() {
        val code = codeInput.text.toString().trim()
        // A blank code is ignored without any message.
        if (code.isEmpty()) return
        // Unlike enrollThenMe, an empty ANDROID_ID is still sent here.
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        io.execute {
            val result = api.redeem(code, androidId)
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                when (result) {
                    is ApiResult.Ok -> {
                        // A successful redeem replaces any stored device key, so later refreshMe
                        // calls use the new token.
                        tokenStore.set(result.value.token)
                        statusView.text = getString(R.string.settings_remaining, result.value.remainingToday)
                    }
                    is ApiResult.Err -> statusView.text = userMessage(result.code)
                }
            }
        }
    }

    /** 有裝置金鑰就向伺服器刷剩餘額度；沒有就先靜默 enroll。 */
    private fun refreshMe() {
        val token = tokenStore.get()
        if (token == null) {
            // With no stored key the status first reads "not enabled", and then enrollment and a
            // quota fetch are attempted.
            enrollThenMe()
        } else {
            fetchMe(token)
        }
    }

    private fun enrollThenMe() {
        statusView.text = getString(R.string.settings_not_enabled)
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        // Without an ANDROID_ID enrollment is skipped, and the status stays at the "not enabled"
        // text.
        if (androidId.isEmpty()) return
        io.execute {
            val result = DeviceRegistration.ensure(api, tokenStore, androidId)
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                when (result) {
                    is ApiResult.Ok -> fetchMe(result.value)
                    is ApiResult.Err -> statusView.text = userMessage(result.code)
                }
            }
        }
    }

    private fun fetchMe(token: String) {
        io.execute {
            val result = api.me(token)
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                when (result) {
                    is ApiResult.Ok -> {
                        val me = result.value
                        // Quota is shown only when the key is active and not revoked. An inactive
                        // key also gets the "revoked" message.
                        statusView.text = if (me.active && !me.revoked) {
                            getString(R.string.settings_remaining, me.remainingToday)
                        } else {
                            userMessage("revoked")
                        }
                    }
                    is ApiResult.Err -> statusView.text = userMessage(result.code)
                }
            }
        }
    }

    /** 開系統「應用程式詳細資料」設定頁。 */
    private fun openAppDetailsSettings() {
        // The "package" scheme URI selects this app's own details page in system settings.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.fromParts("package", packageName, null))
        startActivity(intent)
    }

    /** 字型大小分段控制（小／預設／大／特大）：依 [current] 勾選、變更時呼叫 [save] 持久化。 */
    private fun bindTypeScale(
        group: RadioGroup,
        current: TypeScale,
        idFor: (TypeScale) -> Int,
        save: (Int) -> Unit,
    ) {
        // The initial check happens before the listener is set, so it does not trigger a save.
        group.check(idFor(current))
        group.setOnCheckedChangeListener { _, checkedId -> save(checkedId) }
    }

    // ---- 字型大小選項 ↔ radio id 互轉 ----

    /** 字母字型大小選項 → RadioGroup 子項 id。 */
    internal fun letterScaleRadioId(scale: TypeScale): Int = when (scale) {
        TypeScale.Small -> R.id.letter_text_small
        TypeScale.Large -> R.id.letter_text_large
        TypeScale.Extra -> R.id.letter_text_extra
        TypeScale.Default -> R.id.letter_text_default
    }

    /** 建議列字型大小選項 → RadioGroup 子項 id。 */
    internal fun suggestScaleRadioId(scale: TypeScale): Int = when (scale) {
        TypeScale.Small -> R.id.suggest_text_small
        TypeScale.Large -> R.id.suggest_text_large
        TypeScale.Extra -> R.id.suggest_text_extra
        TypeScale.Default -> R.id.suggest_text_default
    }

    /** RadioGroup 選中子項 id → 字型大小選項（兩個分段控制子項 id 集合不交，可安全共用此對應）。 */
    private fun typeScaleFromRadio(checkedId: Int): TypeScale = when (checkedId) {
        R.id.letter_text_small, R.id.suggest_text_small -> TypeScale.Small
        R.id.letter_text_large, R.id.suggest_text_large -> TypeScale.Large
        R.id.letter_text_extra, R.id.suggest_text_extra -> TypeScale.Extra
        else -> TypeScale.Default
    }

    /** [AsrMethod] → 對應 RadioGroup 子項 id。 */
    private fun asrRadioId(method: AsrMethod): Int = when (method) {
        AsrMethod.HttpUpload -> R.id.asr_http
        AsrMethod.Google -> R.id.asr_google
        AsrMethod.Stream -> R.id.asr_stream
    }

    /** RadioGroup 選中子項 id → [AsrMethod]（未知 id 以 streaming 兜底）。 */
    private fun asrMethodFromRadio(checkedId: Int): AsrMethod = when (checkedId) {
        // Any id other than the HTTP and Google buttons maps to Stream, including -1 from a
        // cleared group.
        R.id.asr_http -> AsrMethod.HttpUpload
        R.id.asr_google -> AsrMethod.Google
        else -> AsrMethod.Stream
    }

    /**
     * 隨當前 ASR 方法顯示/隱藏相關控制項：會開 WebSocket 的方法才顯示「保留 HTTP 後備」；
     * 使用 Google 的方法才顯示 Google 提示。
     */
    private fun applyAsrDependentUi(method: AsrMethod, fallbackRow: View, googleHint: View) {
        // asrOpensWebSocket and asrUsesGoogle decide the two visibilities independently, so one
        // method may show both rows, either one or neither.
        fallbackRow.visibility = if (asrOpensWebSocket(method)) View.VISIBLE else View.GONE
        googleHint.visibility = if (asrUsesGoogle(method)) View.VISIBLE else View.GONE
    }

    /**
     * 「診斷資料」列：在 IO 執行緒讀取 [VoiceDiagnostics] 快照，回主執行緒後標為敏感內容並複製到剪貼簿。
     */
    private fun bindVoiceDiagnostics() {
        val copyBtn = findViewById<Button>(R.id.copy_voice_diagnostics)
        copyBtn.setOnClickListener {
            // The button stays disabled while the snapshot is read, which stops repeated taps from
            // queuing extra reads.
            copyBtn.isEnabled = false
            io.execute {
                val snapshot = VoiceDiagnostics.read(this)
                runOnUiThread {
                    if (isDestroyed) return@runOnUiThread
                    // 標記為敏感內容。
                    val clip = ClipData.newPlainText("voice diagnostics", snapshot).apply {
                        // EXTRA_IS_SENSITIVE asks the system to treat the clip as sensitive
                        // content when it shows clipboard previews.
                        description.extras = PersistableBundle().apply {
                            putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
                        }
                    }
                    getSystemService(ClipboardManager::class.java)?.setPrimaryClip(clip)
                    // The button label is set to "copied" and is not set back within this class.
                    copyBtn.setText(R.string.settings_crash_copied)
                    copyBtn.isEnabled = true
                }
            }
        }
    }

    /**
     * 「崩潰記錄」列：顯示 [CrashLog] 內容，按鈕把它複製到剪貼簿；無記錄（null／空）時停用按鈕並顯示空態。
     */
    private fun bindCrashLog() {
        val logView = findViewById<TextView>(R.id.crash_log)
        val copyBtn = findViewById<Button>(R.id.copy_crash)
        // The log is read on the UI thread, unlike the diagnostics snapshot.
        val log = CrashLog.read(this)
        if (log.isNullOrEmpty()) {
            logView.text = getString(R.string.settings_crash_empty)
            copyBtn.isEnabled = false
            return
        }
        logView.text = log
        copyBtn.isEnabled = true
        // The click copies the log text captured at bind time. A later resume reads the log again
        // and replaces this listener.
        copyBtn.setOnClickListener {
            val cm = getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager
            cm?.setPrimaryClip(ClipData.newPlainText("crash", log))
            copyBtn.text = getString(R.string.settings_crash_copied)
        }
    }
}
