// Stand-in for ThinDownloadManager (not served): downloads each added request's URL to its
// destination file with OkHttp on a background thread, higher priority first, trying again as its
// retry policy allows, and reports progress, completion and failure on the main thread.
package com.thin.downloadmanager

import android.os.Handler
import android.os.Looper
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class ThinDownloadManager {
  /**
   * One worker thread, so requests download one at a time in priority order; the library's default
   * queue runs several downloads at once.
   */
  private val executor = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, PriorityBlockingQueue<Runnable>())
  private val mainHandler = Handler(Looper.getMainLooper())

  /** Queues the request and returns its download id. */
  fun add(request: DownloadRequest): Int {
    request.downloadId = nextId.incrementAndGet()
    executor.execute(DownloadTask(request))
    return request.downloadId
  }

  private inner class DownloadTask(private val request: DownloadRequest) : Runnable, Comparable<DownloadTask> {
    override fun compareTo(other: DownloadTask): Int =
      if (request.priority != other.request.priority) other.request.priority.ordinal - request.priority.ordinal
      else request.downloadId - other.request.downloadId

    override fun run() {
      val destination = request.destinationUri?.path
      if (destination == null) {
        fail(ERROR_FILE_ERROR, "No destination for ${request.uri}")
        return
      }
      val policy = request.retryPolicy
      var tries = 0
      while (true) {
        try {
          download(File(destination), policy.currentTimeoutMs.toLong())
          mainHandler.post { request.statusListener?.onDownloadComplete(request) }
          return
        } catch (e: HttpCodeException) {
          fail(ERROR_UNHANDLED_HTTP_CODE, e.message)
          return
        } catch (e: IOException) {
          if (tries >= policy.maxNumRetries) {
            fail(ERROR_CONNECTION_TIMEOUT_AFTER_RETRIES, e.message ?: e.toString())
            return
          }
          tries++
          policy.retry()
        }
      }
    }

    private fun download(file: File, timeoutMs: Long) {
      val client = OkHttpClient.Builder()
        .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
        .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
        .build()
      client.newCall(Request.Builder().url(request.uri.toString()).build()).execute().use { response ->
        val body = response.body()
        if (!response.isSuccessful || body == null) {
          throw HttpCodeException("Unhandled HTTP response: ${response.code()} ${response.message()}")
        }
        val total = body.contentLength()
        file.parentFile?.mkdirs()
        var downloaded = 0L
        var lastProgress = -1
        body.byteStream().use { input ->
          file.outputStream().use { output ->
            val buffer = ByteArray(8192)
            while (true) {
              val read = input.read(buffer)
              if (read == -1) break
              output.write(buffer, 0, read)
              downloaded += read
              val progress = if (total > 0) (downloaded * 100 / total).toInt() else 0
              if (progress != lastProgress) {
                lastProgress = progress
                val bytes = downloaded
                mainHandler.post { request.statusListener?.onProgress(request, bytes, total, progress) }
              }
            }
          }
        }
      }
    }

    private fun fail(code: Int, message: String?) {
      mainHandler.post { request.statusListener?.onDownloadFailed(request, code, message) }
    }
  }

  private class HttpCodeException(message: String) : IOException(message)

  private companion object {
    const val ERROR_FILE_ERROR = 1001
    const val ERROR_UNHANDLED_HTTP_CODE = 1002
    const val ERROR_CONNECTION_TIMEOUT_AFTER_RETRIES = 1010
    val nextId = AtomicInteger()
  }
}
