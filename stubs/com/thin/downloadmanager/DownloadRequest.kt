// Stand-in for ThinDownloadManager's DownloadRequest (not served): the URL to fetch, the file to
// write (a path Uri), its priority, retry policy and status listener.
package com.thin.downloadmanager

import android.net.Uri

class DownloadRequest(internal val uri: Uri) {
  enum class Priority { LOW, NORMAL, HIGH, IMMEDIATE }

  internal var downloadId = 0
  internal var destinationUri: Uri? = null
  internal var priority = Priority.NORMAL
  internal var retryPolicy = DefaultRetryPolicy()
  internal var statusListener: DownloadStatusListenerV1? = null

  fun setDestinationURI(destinationUri: Uri): DownloadRequest = apply { this.destinationUri = destinationUri }

  fun setPriority(priority: Priority): DownloadRequest = apply { this.priority = priority }

  fun setRetryPolicy(retryPolicy: DefaultRetryPolicy): DownloadRequest = apply { this.retryPolicy = retryPolicy }

  fun setStatusListener(statusListener: DownloadStatusListenerV1): DownloadRequest = apply { this.statusListener = statusListener }
}
