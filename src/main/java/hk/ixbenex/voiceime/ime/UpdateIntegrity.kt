/*
 * Validates an update archive's identity and its download against the installed app and the
 * announced AppUpdateInfo. It returns the first failing check's short tag, or null when every
 * check passes.
 */
package hk.ixbenex.voiceime.ime

/** Largest accepted update download, in bytes. */
internal const val MAX_UPDATE_BYTES = 50L * 1024 * 1024

/**
 * Example: with installed version 10 and announced version 12, an archive at version 12 passes the
 * version check, while an archive at 10 or 11 gives "version".
 */
internal fun updatePackageProblem(
    installed: UpdatePackageIdentity,
    archive: UpdatePackageIdentity?,
    expected: AppUpdateInfo
): String? = when {
    archive == null -> "archive"
    archive.name != installed.name -> "package"
    // The archive must carry the announced version code and be newer than the installed one.
    archive.version != expected.versionCode.toLong() || archive.version <= installed.version -> "version"
    // Empty signer sets are never trusted; otherwise the signers must match the installed ones.
    archive.signers.isEmpty() || archive.signers != installed.signers -> "signature"
    else -> null
}

internal fun updateDownloadProblem(
    size: Long,
    declared: Long,
    info: AppUpdateInfo,
    digest: String
): String? = when {
    // Sizes below 100 bytes or above 50 MiB fail here, before any length or checksum comparison.
    size !in 100L..MAX_UPDATE_BYTES -> "size"
    // An unknown declared length (≤ 0) is not compared.
    declared > 0L && size != declared -> "length"
    // Size and checksum are only compared when the update info provides them.
    info.apkBytes != null && size != info.apkBytes -> "length"
    info.sha256 != null && !digest.equals(info.sha256, ignoreCase = true) -> "checksum"
    else -> null
}
