/*
 * Describes an available update: version, APK file, notes, optional size and SHA-256.
 */
package hk.ixbenex.voiceime.ime

data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkFile: String,
    val notes: String,
    val apkBytes: Long? = null,
    val sha256: String? = null,
)
