/*
 * Reports one platform tag, such as ANDROID28 on API level 28.
 */
package com.ll100.leaf.utils

import android.os.Build

object PlatformInfo {
  fun getPlatformTags(): List<String> {
    return listOf(
        "ANDROID" + Build.VERSION.SDK_INT
    )
  }
}
