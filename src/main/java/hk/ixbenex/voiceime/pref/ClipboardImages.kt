/*
 * Stores clipboard images as files named by their SHA-256 content hash, in a subfolder keyed to
 * the database name, and returns them as files, content URIs and thumbnails. save streams input to
 * a temporary .part file while hashing it, checks that it decodes as an image, then renames it to
 * the hash-plus-extension name. prune deletes files the caller no longer references. Every
 * accessor goes through file(), which accepts only that name format.
 */
package hk.ixbenex.voiceime.pref

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.security.MessageDigest

class ClipboardImages(
  private val context: Context,
  databaseName: String = "clipboard-history.db",
) {
  /**
   * Keys the image folder to the database name, keeping each history's files in their own
   * directory.
   */
  private val namespace = clipboardFingerprint(databaseName).take(16)

  /**
   * Creates the folder on demand; check throws if it neither exists nor can be made.
   */
  private fun directory(): File =
    File(context.filesDir, "clipboard-images/$namespace").also { directory ->
      check(directory.isDirectory || directory.mkdirs())
    }

  fun file(name: String): File {
    // Allows only 64 lowercase hex characters, a dot and an alphanumeric extension, so a name can
    // never contain a path separator.
    require(name.matches(Regex("[a-f0-9]{64}\\.[a-zA-Z0-9]+")))
    return File(directory(), name)
  }

  fun uri(name: String): Uri =
    FileProvider.getUriForFile(context, "${context.packageName}.clipboard", file(name))

  internal fun save(input: InputStream): ClipboardImage {
    val part = File.createTempFile("capture-", ".part", directory())
    try {
      val digest = MessageDigest.getInstance("SHA-256")
      part.outputStream().use { output ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
          val read = input.read(buffer)
          if (read < 0) break
          output.write(buffer, 0, read)
          digest.update(buffer, 0, read)
        }
        // Syncs the written bytes to storage before the file is decoded and renamed.
        output.fd.sync()
      }
      val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      BitmapFactory.decodeFile(part.path, probe)
      require(probe.outWidth > 0 && probe.outHeight > 0) { "Unreadable image" }
      val mime = checkNotNull(probe.outMimeType) { "Unknown image type" }
      check(mime.startsWith("image/")) { "Unknown image type" }
      var sample = 1
      // Doubles the sample until both sides fit 320 px: for 1000x700, sample 2 gives 500x350, so
      // it reaches 4 (250x175).
      while (probe.outWidth / sample > 320 || probe.outHeight / sample > 320) sample *= 2
      val bitmap = BitmapFactory.decodeFile(part.path, BitmapFactory.Options().apply { inSampleSize = sample })
      // This decode only proves the pixels are readable; the bitmap is discarded at once.
      bitmap?.recycle() ?: error("Unreadable image pixels")
      val extension = checkNotNull(MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)) { "Unknown image extension" }
      // Files are named by content hash, so identical images share one file.
      val name = "${digest.digest().joinToString("") { "%02x".format(it) }}.$extension"
      val final = file(name)
      // If an identical image is already stored, the existing file is kept and the finally block
      // deletes the temporary copy.
      if (!final.exists() && !part.renameTo(final)) error("Cannot finish image")
      return ClipboardImage(name, mime)
    } finally {
      // Runs on every path; after a successful rename there is nothing left to delete.
      part.delete()
    }
  }

  fun thumbnail(name: String, edge: Int = 320): Bitmap? {
    val image = file(name).path
    val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(image, probe)
    if (probe.outWidth <= 0 || probe.outHeight <= 0) return null
    var sample = 1
    while (probe.outWidth / sample > edge || probe.outHeight / sample > edge) sample *= 2
    val source = BitmapFactory.decodeFile(image, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
    // A missing or unreadable EXIF block counts as normal orientation.
    val orientation = runCatching {
      ExifInterface(image).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
    val matrix = Matrix()
    when (orientation) {
      ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
      ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
      ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
      // Transpose and transverse combine a rotation with a horizontal mirror.
      ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }
      ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
      ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(270f); matrix.postScale(-1f, 1f) }
      ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270f)
    }
    if (matrix.isIdentity) return source
    val rotated = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    // createBitmap can hand back the source itself, so the source is recycled only when a new
    // bitmap was made.
    if (rotated != source) source.recycle()
    return rotated
  }

  internal fun removeEmptyDirectory() {
    // Deleting a directory succeeds only when it is empty, so a folder that still holds images
    // stays.
    directory().delete()
  }

  internal fun prune(referenced: (String) -> Boolean) {
    Files.newDirectoryStream(directory().toPath()).use { files ->
      for (path in files) {
        val file = path.toFile()
        // Leftover partial captures are always removed.
        if (file.extension != "part" && referenced(file.name)) continue
        // A failed delete is tolerated only when the file is already gone.
        if (!file.delete() && file.exists()) error("Cannot remove unused image")
      }
    }
  }
}
