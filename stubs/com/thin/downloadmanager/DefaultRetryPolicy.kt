// Stand-in for ThinDownloadManager's DefaultRetryPolicy (not served): the socket timeout and how
// many times a failed download is tried again, with the timeout grown by the backoff each time.
package com.thin.downloadmanager

class DefaultRetryPolicy @JvmOverloads constructor(
  initialTimeoutMs: Int = 5000,
  internal val maxNumRetries: Int = 1,
  internal val backoffMultiplier: Float = 1f
) {
  internal var currentTimeoutMs = initialTimeoutMs

  internal fun retry() {
    currentTimeoutMs += (currentTimeoutMs * backoffMultiplier).toInt()
  }
}
