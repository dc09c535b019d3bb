/*
 * Writes a downloaded APK into a PackageInstaller session for this app's own package and commits
 * it, then interprets the status the system sends back. install creates the session, streams the
 * file in, and commits with a PendingIntent that reopens SettingsActivity with
 * ACTION_INSTALL_STATUS and the target version code. handleCallback takes the intent delivered to
 * an Activity and returns null for any other action. It combines the reported status, the
 * installed version, the target, and whether the session is this app's or already confirmed, then
 * lets decideInstallCallback choose. On Confirm it starts the installer's confirmation screen and
 * records the session id in ImePrefs, which feeds confirmedSession on later callbacks.
 */
package hk.ixbenex.voiceime

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import hk.ixbenex.voiceime.ime.AppUpdateInfo
import hk.ixbenex.voiceime.ime.InstallCallbackAction
import hk.ixbenex.voiceime.ime.decideInstallCallback
import hk.ixbenex.voiceime.pref.ImePrefs
import java.io.File

object AppUpdateInstaller {
    const val ACTION_INSTALL_STATUS = "hk.ixbenex.voiceime.INSTALL_STATUS"
    private const val EXTRA_TARGET_VERSION = "update_target_version"

    /**
     * Resolves the APK's path inside the cache's updates directory from the release's apkFile
     * name; nothing here creates the directory or the file.
     */
    fun apkFile(context: Context, info: AppUpdateInfo) =
        File(File(context.cacheDir, "updates"), info.apkFile)

    /**
     * Returns null once the session is committed, or "installer" if creating, writing or
     * committing failed. Committing only hands the package to the system, so the real outcome
     * arrives later through the callback intent.
     */
    fun install(context: Context, apk: File, info: AppUpdateInfo): String? {
        val installer = context.packageManager.packageInstaller
        val sessionId = runCatching {
            installer.createSession(
                PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                    setAppPackageName(context.packageName)
                    setSize(apk.length())
                    // From API 31 the session asks the user to approve rather than updating
                    // silently.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) setPackageSource(PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE)
                },
            )
        }.getOrElse { return "installer" }

        return try {
            installer.openSession(sessionId).use { session ->
                session.openWrite("base.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out) }
                    // fsync forces the written bytes to storage before the session is committed.
                    session.fsync(out)
                }
                val callback = Intent(context, SettingsActivity::class.java).apply {
                    action = ACTION_INSTALL_STATUS
                    // If SettingsActivity is already on top, the callback goes to that instance
                    // instead of a new one.
                    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    putExtra(SettingsActivity.EXTRA_TAB, SettingsActivity.TAB_ABOUT)
                    // The target version travels with the callback, so handleCallback need not
                    // rely only on stored prefs.
                    putExtra(EXTRA_TARGET_VERSION, info.versionCode)
                }
                // Using sessionId as the request code keeps each session's PendingIntent distinct,
                // and FLAG_UPDATE_CURRENT refreshes the extras of a matching one. FLAG_MUTABLE on
                // API 31+ lets the installer add its status extras.
                val intent = PendingIntent.getActivity(
                    context, sessionId, callback,
                    PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0,
                ).intentSender
                session.commit(intent)
            }
            null
        } catch (_: Exception) {
            // Discards the partly written session; a failure here is swallowed so the caller still
            // gets the error key.
            runCatching { installer.abandonSession(sessionId) }
            "installer"
        }
    }

    fun handleCallback(activity: Activity, prefs: ImePrefs, from: Intent): InstallCallbackAction? {
        if (from.action != ACTION_INSTALL_STATUS) return null
        // Replaces the activity's stored intent, so later reads of activity.intent no longer see
        // the status action.
        activity.intent = Intent(activity, SettingsActivity::class.java)
            .putExtra(SettingsActivity.EXTRA_TAB, SettingsActivity.TAB_ABOUT)
        // A missing status counts as STATUS_FAILURE, and a missing session id becomes -1, which
        // fails both session checks below.
        val status = from.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val sessionId = from.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        // A missing or non-positive extra falls back to the stored remote release's version code;
        // target stays null if neither exists.
        val target = from.getIntExtra(EXTRA_TARGET_VERSION, 0).takeIf { it > 0 }
            ?: prefs.updateRemote()?.versionCode
        val ownSession = sessionId >= 0 && activity.packageManager.packageInstaller.mySessions.any { it.sessionId == sessionId }
        val confirmedSession = sessionId >= 0 && prefs.confirmedUpdateSessionId() == sessionId
        val decision = decideInstallCallback(
            status,
            installedVersion(activity),
            target?.toLong(),
            ownSession,
            confirmedSession,
        )
        // The confirmation screen travels in EXTRA_INTENT; without it the result becomes Ignore
        // and nothing is recorded.
        if (decision == InstallCallbackAction.Confirm) {
            val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                from.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            } else {
                @Suppress("DEPRECATION")
                from.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            }
            if (confirm == null) return InstallCallbackAction.Ignore
            // The session is recorded before the screen starts, so a repeated callback for it
            // reports confirmedSession as true.
            prefs.markUpdateSessionConfirmed(sessionId)
            activity.startActivity(confirm.apply {
                // Start the confirmation in the current task.
                flags = flags and Intent.FLAG_ACTIVITY_NEW_TASK.inv()
            })
        }
        return decision
    }

    @Suppress("DEPRECATION")
    private fun installedVersion(context: Context): Long {
        // API 28+ provides the 64-bit longVersionCode; older releases only have the int
        // versionCode.
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
    }
}
