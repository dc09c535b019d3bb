/*
 * Maps an install commit callback to an action, checking the installed version before the status
 * code.
 */
package hk.ixbenex.voiceime.ime

import android.content.pm.PackageInstaller

/** Decide what a PackageInstaller commit callback should do. */
fun decideInstallCallback(
    status: Int,
    installedVersion: Long,
    expectedVersion: Long?,
    liveSession: Boolean,
    alreadyConfirmed: Boolean,
): InstallCallbackAction =
    when {
        // The version check wins over every status, so a version at or past the expected one
        // counts as installed; a null or non-positive expected version skips this check.
        expectedVersion != null && expectedVersion > 0 &&
            installedVersion >= expectedVersion -> InstallCallbackAction.Installed
        // A pending user prompt is confirmed only once, and only for a live session.
        status == PackageInstaller.STATUS_PENDING_USER_ACTION &&
            (!liveSession || alreadyConfirmed) -> InstallCallbackAction.Ignore
        status == PackageInstaller.STATUS_PENDING_USER_ACTION -> InstallCallbackAction.Confirm
        status == PackageInstaller.STATUS_SUCCESS -> InstallCallbackAction.Installed
        else -> InstallCallbackAction.Failed
    }
