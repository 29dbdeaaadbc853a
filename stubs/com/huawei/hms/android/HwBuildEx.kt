// Stand-in for Huawei's HwBuildEx (not served; vendor SDK): reads an integer system property, or
// gives the default where there is none (any device that is not EMUI).
package com.huawei.hms.android

object HwBuildEx {
  @JvmStatic
  fun getSystemPropertiesInt(key: String, def: Int): Int = try {
    Class.forName("android.os.SystemProperties")
      .getMethod("getInt", String::class.java, Int::class.javaPrimitiveType)
      .invoke(null, key, def) as Int
  } catch (e: ReflectiveOperationException) {
    def
  }
}
