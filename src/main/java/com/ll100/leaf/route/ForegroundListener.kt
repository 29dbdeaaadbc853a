/*
 * Callback that receives the background time in seconds, possibly fractional, when the app
 * returns.
 */
package com.ll100.leaf.route

/**
 * Told by ActivityTracker when the app comes back to the foreground.
 */
interface ForegroundListener {
  fun onResumedAfter(seconds: Double)
}
