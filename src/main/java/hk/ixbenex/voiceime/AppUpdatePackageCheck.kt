/*
 * Validates a downloaded APK before installation. check first runs readableArchive, a structural
 * pass over the zip. It then has PackageManager read the installed package and the archive with
 * signing data. Each is reduced to an UpdatePackageIdentity of package name, version code and
 * SHA-256 hex digests of its signers, and updatePackageProblem compares them with the expected
 * release. Both methods turn any exception into a failure result instead of throwing.
 */
package hk.ixbenex.voiceime

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import hk.ixbenex.voiceime.ime.AppUpdateInfo
import hk.ixbenex.voiceime.ime.UpdatePackageIdentity
import hk.ixbenex.voiceime.ime.updatePackageProblem
import java.io.BufferedInputStream
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

object AppUpdatePackageCheck {
    /**
     * Returns updatePackageProblem's result, or "archive" when the zip check fails or anything
     * throws. If PackageManager cannot parse the file, a null identity is passed on.
     */
    fun check(context: Context, file: File, expected: AppUpdateInfo): String? {
        return try {
            if (!readableArchive(file)) return "archive"
            // API 28 replaced GET_SIGNATURES with GET_SIGNING_CERTIFICATES, so the flag is chosen
            // by version.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
            val installed = context.packageManager.getPackageInfo(context.packageName, flags)
            val archive = context.packageManager.getPackageArchiveInfo(file.absolutePath, flags)
            updatePackageProblem(installed.identity(), archive?.identity(), expected)
        } catch (_: Exception) {
            "archive"
        }
    }

    /**
     * Both the zip central directory and the streamed local entries must contain
     * AndroidManifest.xml and classes.dex. Streaming also decompresses every entry in full.
     */
    fun readableArchive(file: File): Boolean {
        return try {
            var bytes = 0L
            val manifest = ZipFile(file).use { zip ->
                zip.getEntry("AndroidManifest.xml") != null && zip.getEntry("classes.dex") != null
            }
            if (!manifest) return false
            ZipInputStream(BufferedInputStream(file.inputStream())).use { input ->
                val buffer = ByteArray(65_536)
                var sawManifest = false
                var sawDex = false
                while (true) {
                    val entry = input.nextEntry ?: break
                    if (entry.name == "AndroidManifest.xml") sawManifest = true
                    if (entry.name == "classes.dex") sawDex = true
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        bytes += read
                        // Decompressed bytes are counted across all entries; passing 256 ×
                        // 1,048,576 = 268,435,456 bytes rejects the file.
                        if (bytes > 256L * 1_048_576L) return false
                    }
                    input.closeEntry()
                }
                if (!sawManifest || !sawDex) return false
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Each signer certificate becomes a lowercase hex SHA-256 string, and collecting them into a
     * set makes comparison ignore order and duplicates. Missing signing info gives an empty set.
     */
    @Suppress("DEPRECATION")
    private fun PackageInfo.identity() = UpdatePackageIdentity(
        packageName,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else versionCode.toLong(),
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) signingInfo?.apkContentsSigners else signatures)
            .orEmpty().map { signature ->
                MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
                    .joinToString("") { byte -> "%02x".format(byte) }
            }.toSet(),
    )
}
