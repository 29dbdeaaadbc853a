/*
 * Reads the status bar height in pixels from the platform's status_bar_height dimension, returning
 * 0 below API 19 or when that resource is not found.
 */
package com.ll100.leaf.utils

import android.app.Activity
import android.os.Build

object StatusBarUtils {
  val instance = this

  fun getStatusBarHeight(activity: Activity): Int {
    var result = 0
    if (Build.VERSION.SDK_INT >= 19) {
      val resourceId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
      if (resourceId > 0) {
        result = activity.resources.getDimensionPixelSize(resourceId)
      }
    }
    return result
  }
}
