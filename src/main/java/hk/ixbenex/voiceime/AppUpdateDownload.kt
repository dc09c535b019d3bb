/*
 * Streams an update APK over HTTP into a temporary file beside dest, capping its size and hashing
 * it with SHA-256 as it goes. updateDownloadProblem then checks the byte count, declared length
 * and hash against info, and only if it reports nothing is the file moved into place.
 */
package hk.ixbenex.voiceime

import hk.ixbenex.voiceime.ime.AppUpdateInfo
import hk.ixbenex.voiceime.ime.updateDownloadProblem
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

/** Downloads the update APK to a temp file, verifies it, then moves it to [dest]. */
object AppUpdateDownload {
  /** Largest accepted download, in bytes. */
  private const val MAX_UPDATE_BYTES = 52_428_800L

  /**
   * Returns null on success, otherwise a short problem code; any exception becomes "download".
   */
  fun download(url: String, dest: File, info: AppUpdateInfo, userAgent: String,
               onProgress: (Int) -> Unit): String? {
    var tmp: File? = null
    var conn: HttpURLConnection? = null
    return try {
      dest.parentFile?.mkdirs()
      // Creating the temp file in dest's own directory keeps the later ATOMIC_MOVE on one file
      // store.
      tmp = File.createTempFile("update-", ".part", dest.parentFile)
      conn = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 20_000
        readTimeout = 120_000
        instanceFollowRedirects = true
        useCaches = false
        setRequestProperty("User-Agent", userAgent)
      }
      if (conn.responseCode != HttpURLConnection.HTTP_OK)
        return "download"
      val total = conn.contentLengthLong
      // contentLengthLong is -1 when the length is unknown, so only the read loop enforces the cap
      // then.
      if (total > MAX_UPDATE_BYTES)
        return "size"
      if (total > 0 && info.apkBytes != null && total != info.apkBytes) {
        return "length"
      }
      val digest = MessageDigest.getInstance("SHA-256")
      var got = 0L
      conn.inputStream.use { input ->
        tmp.outputStream().use { output ->
          val buf = ByteArray(65536)
          while (true) {
            val n = input.read(buf)
            if (n < 0) break
            got += n
            if (got > MAX_UPDATE_BYTES)
              return "size"
            output.write(buf, 0, n)
            digest.update(buf, 0, n)
            // Progress stops at 99 so that 100 is reported only after the move, e.g. 26,214,400 of
            // 52,428,800 bytes gives 50.
            if (total > 0) onProgress(((got * 100) / total).toInt().coerceIn(0, 99))
          }
        }
      }
      val got256 = digest.digest().joinToString("") { "%02x".format(it) }
      updateDownloadProblem(got, total, info, got256)?.let { return it }
      Files.move(tmp.toPath(), dest.toPath(),
        StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
      onProgress(100)
      null
    } catch (e: Exception) {
      "download"
    } finally {
      // After a successful move the temp path no longer exists; on any early return this removes
      // the partial file.
      tmp?.delete()
      conn?.disconnect()
    }
  }
}
