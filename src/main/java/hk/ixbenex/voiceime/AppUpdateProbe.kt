/*
 * Runs the background release check and decides whether to offer an update hint. maybeAutoCheck
 * passes the current time, the stored last success and this instance's last attempt to
 * shouldAttemptUpdateCheck. check then runs fetchAppUpdate on the io executor, stores a successful
 * result with its time in ImePrefs, and posts onState to the main handler. shouldHint reads only
 * the stored release, so it reflects the latest successful fetch.
 */
package hk.ixbenex.voiceime

import android.os.Handler
import hk.ixbenex.voiceime.ime.AppUpdateInfo
import hk.ixbenex.voiceime.ime.shouldAttemptUpdateCheck
import hk.ixbenex.voiceime.ime.shouldPromptUpdate
import hk.ixbenex.voiceime.net.ApiResult
import hk.ixbenex.voiceime.pref.ImePrefs
import java.util.concurrent.Executor

/** Throttled update check state; IO executor and main-thread handler are injected. */
class AppUpdateProbe(
    private val prefs: ImePrefs,
    private val currentVersionCode: Int,
    private val fetchAppUpdate: () -> ApiResult<AppUpdateInfo>,
    private val clock: () -> Long,
    private val io: Executor,
    private val mainHandler: Handler,
    private val onState: () -> Unit,
) {
    /**
     * Read on the calling thread and written on the io thread, hence volatile.
     */
    @Volatile private var checking = false
    /**
     * These attempt fields live only in memory; a new instance starts with no attempt and a
     * successful status.
     */
    private var lastAttemptMs = 0L
    private var lastAttemptOk = true

    /** Checks only when the throttle rules allow another attempt. */
    fun maybeAutoCheck() {
        if (!shouldAttemptUpdateCheck(clock(), prefs.updateLastSuccessMs(), lastAttemptMs, lastAttemptOk)) return
        check()
    }

    /** Starts a background fetch unless one is already running. */
    fun check() {
        if (checking) return
        checking = true
        lastAttemptMs = clock()
        io.execute {
            val result = fetchAppUpdate()
            lastAttemptOk = result is ApiResult.Ok
            if (lastAttemptOk) prefs.setUpdateRemote((result as ApiResult.Ok).value, clock())
            // Cleared before onState is posted, so the listener can start another check right
            // away.
            checking = false
            mainHandler.post { onState() }
        }
    }

    /** Whether the stored remote release should be offered to the user. */
    fun shouldHint(): Boolean {
        // With no stored release, no hint is shown.
        val remote = prefs.updateRemote() ?: return false
        return shouldPromptUpdate(currentVersionCode, remote.versionCode, prefs.skippedUpdateCode())
    }
}
