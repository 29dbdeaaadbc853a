// Stand-in for ThinDownloadManager's DownloadStatusListenerV1 (not served): told on the main
// thread of a download's progress, completion and failure.
package com.thin.downloadmanager

interface DownloadStatusListenerV1 {
  fun onDownloadComplete(downloadRequest: DownloadRequest?)

  fun onDownloadFailed(downloadRequest: DownloadRequest?, errorCode: Int, errorMessage: String?)

  fun onProgress(downloadRequest: DownloadRequest?, bytesDownloaded: Long, totalBytes: Long, progress: Int)
}
