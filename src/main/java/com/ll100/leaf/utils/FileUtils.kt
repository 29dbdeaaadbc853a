/*
 * File helpers built on java.io: copying streams, deleting and sizing paths, and copying a content
 * Uri into a new temporary file.
 */
package com.ll100.leaf.utils

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object FileUtils {
  val instance = this

  /**
   * Closes both streams once the copy finishes, so callers must not reuse them afterwards.
   */
  @Throws(IOException::class)
  fun copyStream(input: InputStream, output: OutputStream) {
    input.copyTo(output)
    input.close()
    output.close()
  }

  fun deletePath(path: String?) {
    if (path == null) return
    deleteFile(File(path))
  }

  fun deleteFile(file: File) {
    if (file.exists()) {
      file.delete()
    }
  }

  /**
   * Returns 0 for a null path, and File.length also gives 0 when the file does not exist.
   */
  fun fileSize(targetFilePath: String?): Long {
    if (targetFilePath == null) return 0L
    return File(targetFilePath).length()
  }

  /**
   * The suffix comes from the Uri's MIME type through MimeTypeMap; if openInputStream returns
   * null, the !! throws.
   */
  fun copyUriToFile(context: Context, uri: Uri, baseDir: File): File {
    val mime = context.contentResolver.getType(uri)
    val extension = "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)
    val targetFile = createTempFileIn(extension, baseDir)

    val inputStream = context.contentResolver.openInputStream(uri)
    val outputStream = FileOutputStream(targetFile)
    FileUtils.copyStream(inputStream!!, outputStream)

    return targetFile
  }

  /**
   * Creates the directory first because createTempFile needs it to exist; the name is leaf-, then
   * a random part, then the suffix.
   */
  fun createTempFileIn(suffix: String, dir: File): File {
    dir.mkdirs()
    return File.createTempFile("leaf-", suffix, dir)
  }
}
