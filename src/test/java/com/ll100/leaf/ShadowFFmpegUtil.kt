/*
 * Robolectric routes the named FFmpeg utility's static isDebug here, which answers from the
 * application context's ApplicationInfo flags with a bitwise test that leaves the flags unchanged.
 */
package com.ll100.leaf

import android.content.Context
import android.content.pm.ApplicationInfo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * FFmpegAndroid's debug check writes the masked value back into the app's ApplicationInfo flags;
 * under Robolectric that object is the package manager's own, so the app would no longer count as
 * installed. This reads the flag without writing it.
 */
@Implements(className = "com.github.hiteshsondhi88.libffmpeg.Util", isInAndroidSdk = false)
class ShadowFFmpegUtil {
  companion object {
    @JvmStatic
    @Implementation
    fun isDebug(context: Context): Boolean =
      context.applicationContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
  }
}
