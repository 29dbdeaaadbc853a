// Stand-in for Huawei AppGallery Connect's configuration (not served): keeps the stream that
// overlays the bundled agconnect-services.json.
package com.huawei.agconnect.config

import android.content.Context

class AGConnectServicesConfig private constructor(private val context: Context) {
  private var overlay: LazyInputStream? = null

  /**
   * Kept, never opened; AppGallery Connect reads it.
   */
  fun overlayWith(stream: LazyInputStream) {
    overlay = stream
  }

  companion object {
    @JvmStatic
    fun fromContext(context: Context): AGConnectServicesConfig {
      return AGConnectServicesConfig(context)
    }
  }
}
