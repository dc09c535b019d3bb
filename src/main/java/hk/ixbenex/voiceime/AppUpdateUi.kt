/*
 * Runs the settings screen's app-update panel: it checks for a newer release, lets the user skip
 * or install it, and reports installer status broadcasts. Every click handler and background
 * result ends in render, which rebuilds the status text and button visibility from the remote info
 * cached in ImePrefs and the skipped version code. Work on the io executor is posted back through
 * the main-looper handler. The shared busy flag keeps a check and an install from overlapping, and
 * operationMessage overrides the status line until the next operation clears it.
 */
package hk.ixbenex.voiceime

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import hk.ixbenex.voiceime.ime.InstallCallbackAction
import hk.ixbenex.voiceime.ime.UpdateUi
import hk.ixbenex.voiceime.ime.decideUpdateUi
import hk.ixbenex.voiceime.ime.resolveApkUrl
import hk.ixbenex.voiceime.net.ApiResult
import hk.ixbenex.voiceime.net.apiBaseUrl
import hk.ixbenex.voiceime.net.imeUserAgent
import hk.ixbenex.voiceime.net.VoiceImeApi
import hk.ixbenex.voiceime.pref.ImePrefs
import java.util.concurrent.Executor

/**
 * Must be built after the activity's content view is set, because the view fields call
 * findViewById while the object is constructed.
 */
class AppUpdateUi(
    private val activity: Activity,
    private val prefs: ImePrefs,
    private val api: VoiceImeApi,
    private val io: Executor,
) {
    private val main = Handler(Looper.getMainLooper())
    private val current: TextView = activity.findViewById(R.id.update_current)
    private val status: TextView = activity.findViewById(R.id.update_status)
    private val notes: TextView = activity.findViewById(R.id.update_notes)
    private val progress: ProgressBar = activity.findViewById(R.id.update_progress)
    private val check: Button = activity.findViewById(R.id.update_check)
    private val install: Button = activity.findViewById(R.id.update_install)
    private val skip: Button = activity.findViewById(R.id.update_skip)
    private val allow: Button = activity.findViewById(R.id.update_allow_install)

    /**
     * True while a check or install is running. It is set and cleared only on the main thread, in
     * click paths and main-handler posts.
     */
    private var busy = false
    /**
     * One-off result text that render shows in place of the status picked from the decision. A new
     * check or install resets it to null.
     */
    private var operationMessage: String? = null

    fun bind() {
        current.text = activity.getString(R.string.settings_update_current, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
        check.setOnClickListener { runCheck() }
        install.setOnClickListener { runInstall() }
        // Skipping stores the cached remote version code. If nothing is cached, the click does
        // nothing.
        skip.setOnClickListener { prefs.updateRemote()?.let { prefs.setSkippedUpdateCode(it.versionCode); render() } }
        allow.setOnClickListener { openUnknownSources() }
        render()
        // Renders the cached state first so the panel is filled at once, then starts a fresh
        // check.
        runCheck()
    }

    fun onResume() = render()

    private fun render() {
        val info = prefs.updateRemote()
        val decision = decideUpdateUi(BuildConfig.VERSION_CODE, info, prefs.skippedUpdateCode())
        // Every optional control is hidden first, so each branch below only turns on what it
        // needs.
        notes.visibility = View.GONE
        install.visibility = View.GONE
        skip.visibility = View.GONE
        allow.visibility = View.GONE
        when (decision) {
            UpdateUi.Unknown -> status.text = activity.getString(R.string.settings_update_unknown)
            UpdateUi.Current -> status.text = activity.getString(R.string.settings_update_current_ok)
            UpdateUi.Available, UpdateUi.Skipped -> {
                // With null info, render returns here and skips the message override and the
                // button enabling below.
                val item = info ?: return
                status.text = activity.getString(
                    if (decision == UpdateUi.Skipped) R.string.settings_update_skipped else R.string.settings_update_available,
                    item.versionName,
                    item.versionCode,
                )
                if (item.notes.isNotEmpty()) { notes.visibility = View.VISIBLE; notes.text = item.notes }
                install.visibility = View.VISIBLE
                // A skipped release can still be installed but offers no second skip.
                if (decision == UpdateUi.Available) skip.visibility = View.VISIBLE
                if (!canInstall()) allow.visibility = View.VISIBLE
            }
        }
        // Runs after the when block, so a pending result message replaces the decision text.
        operationMessage?.let { status.text = it }
        check.isEnabled = !busy
        // Install stays disabled until the app may request package installs, even when the install
        // button is shown.
        install.isEnabled = !busy && canInstall()
    }

    private fun runCheck() {
        if (busy) return
        operationMessage = null
        busy = true
        // Hides any progress bar left over from an earlier download.
        progress.visibility = View.GONE
        status.text = activity.getString(R.string.settings_update_checking)
        check.isEnabled = false
        io.execute {
            val result = api.fetchAppUpdate()
            main.post {
                busy = false
                // busy is cleared before the destroyed check, so it is reset even when the result
                // is dropped.
                if (activity.isDestroyed) return@post
                // On success the info is stored with the fetch time and the panel is re-rendered.
                // On failure the error text is set and check is enabled again.
                when (result) {
                    is ApiResult.Ok -> { prefs.setUpdateRemote(result.value, System.currentTimeMillis()); render() }
                    is ApiResult.Err -> { operationMessage = activity.getString(R.string.settings_update_check_fail); render(); check.isEnabled = true }
                }
            }
        }
    }

    private fun runInstall() {
        if (busy) return
        // Returns quietly when no info is cached. Without install permission, the user is sent to
        // the permission screen instead of downloading.
        val info = prefs.updateRemote() ?: return
        if (!canInstall()) { openUnknownSources(); return }
        val url = resolveApkUrl(apiBaseUrl(), info.apkFile) ?: return
        operationMessage = null
        busy = true
        check.isEnabled = false
        install.isEnabled = false
        progress.visibility = View.VISIBLE
        progress.progress = 0
        status.text = activity.getString(R.string.settings_update_downloading)
        io.execute {
            val target = AppUpdateInstaller.apkFile(activity, info)
            // Progress values arrive on the worker thread, so each one is posted to the main
            // thread before it touches the bar.
            val downloadFail = AppUpdateDownload.download(url, target, info, imeUserAgent()) { value ->
                main.post { if (!activity.isDestroyed) progress.progress = value }
            }
            // The package check runs only when the download reported no failure. A reason string
            // from either step goes through failureMessage.
            val failure = downloadFail ?: AppUpdatePackageCheck.check(activity, target, info)
            if (failure != null) {
                main.post {
                    busy = false
                    if (activity.isDestroyed) return@post
                    progress.visibility = View.GONE
                    operationMessage = failureMessage(failure)
                    render()
                }
                return@execute
            }
            // busy stays true while the installer runs, so render keeps both buttons disabled
            // during this phase.
            main.post {
                if (!activity.isDestroyed) {
                    operationMessage = activity.getString(R.string.settings_update_installing)
                    render()
                }
            }
            val installFail = AppUpdateInstaller.install(activity, target, info)
            main.post {
                if (activity.isDestroyed) { busy = false; return@post }
                busy = false
                progress.visibility = View.GONE
                if (installFail != null) operationMessage = failureMessage(installFail)
                render()
            }
        }
    }

    fun onInstallIntent(from: Intent) {
        // Handles the status intent delivered back to the activity. An intent with any other
        // action is ignored.
        if (from.action != AppUpdateInstaller.ACTION_INSTALL_STATUS) return
        // runCatching turns an exception from handleCallback into the installer failure message.
        val outcome = runCatching { AppUpdateInstaller.handleCallback(activity, prefs, from) }
        // Falls back to STATUS_FAILURE when the intent has no status extra.
        val status = from.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        operationMessage = when {
            outcome.isFailure -> failureMessage("installer")
            outcome.getOrNull() == InstallCallbackAction.Installed -> activity.getString(R.string.settings_update_install_complete)
            outcome.getOrNull() == InstallCallbackAction.Failed -> {
                if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
                    activity.getString(R.string.settings_update_install_cancelled)
                } else {
                    // This text matches no key in failureMessage, so the user sees the raw session
                    // status and at most 200 characters of the installer's message.
                    failureMessage(
                        "session:$status ${from.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty().take(200)}",
                    )
                }
            }
            // Any other callback outcome leaves the current state untouched.
            else -> return
        }
        render()
    }

    /**
     * Maps reason keys to fixed messages inside the settings_update_problem template, and shows
     * any other reason as given. For example, "signature" yields the identity-mismatch text with
     * the key in brackets.
     */
    private fun failureMessage(reason: String) = activity.getString(
        R.string.settings_update_problem,
        when (reason) {
            "download" -> "下載失敗，請重試"
            "size", "length" -> "下載檔案不完整，請重試"
            "checksum" -> "下載檔案校驗失敗，請重試"
            "archive" -> "下載內容不是完整的 APK，請重試"
            "package", "version", "signature" -> "更新檔案身分不符（$reason）"
            "installer" -> "未能開啟系統安裝器"
            else -> reason
        },
    )

    /**
     * Queried on each render and install attempt, so a permission granted in system settings takes
     * effect once onResume re-renders.
     */
    private fun canInstall() = activity.packageManager.canRequestPackageInstalls()

    /**
     * Opens the system permission screen for installing unknown apps, scoped to this package
     * through a package URI.
     */
    private fun openUnknownSources() {
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
        intent.data = Uri.fromParts("package", activity.packageName, null)
        activity.startActivity(intent)
    }
}
