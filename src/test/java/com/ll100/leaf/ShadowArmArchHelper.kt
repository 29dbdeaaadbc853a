/*
 * Robolectric swaps this class in for the named FFmpeg helper, so its CPU query answers with no
 * architecture name and its static initialization does nothing.
 */
package com.ll100.leaf

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * FFmpegAndroid asks a native library for the ARM CPU type; the JVM that Robolectric runs on has
 * none, so the library reports an unsupported CPU, as it does on any device it has no binary for.
 */
@Implements(className = "com.github.hiteshsondhi88.libffmpeg.ArmArchHelper", isInAndroidSdk = false)
class ShadowArmArchHelper {
  @Implementation
  fun cpuArchFromJNI(): String = ""

  /**
   * __staticInitializer__ is Robolectric's hook for a class's static initialization; the empty
   * body keeps the real one from running.
   */
  companion object {
    @JvmStatic
    @Implementation
    fun __staticInitializer__() {
    }
  }
}
