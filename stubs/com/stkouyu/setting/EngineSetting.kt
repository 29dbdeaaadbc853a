// Stand-in for the stkouyu scorer's EngineSetting (not served; vendor SDK): the engine's settings
// and the listener told how starting it goes.
package com.stkouyu.setting

import android.content.Context
import com.stkouyu.listener.OnInitEngineListener

class EngineSetting private constructor() {
  private var engineType = "cloud"
  private var autoDetectNetwork = false
  internal var onInitEngineListener: OnInitEngineListener? = null

  fun setEngineType(engineType: String) {
    this.engineType = engineType
  }

  fun setAutoDetectNetwork(autoDetectNetwork: Boolean) {
    this.autoDetectNetwork = autoDetectNetwork
  }

  fun setOnInitEngineListener(listener: OnInitEngineListener) {
    onInitEngineListener = listener
  }

  companion object {
    private val instance = EngineSetting()

    @JvmStatic
    fun getInstance(context: Context): EngineSetting = instance
  }
}
