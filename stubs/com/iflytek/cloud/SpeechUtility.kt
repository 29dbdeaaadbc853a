// Stand-in for iFlytek's SpeechUtility (not served; vendor SDK): the app creates it once with its
// app id; there is no iFlytek service here, so it only keeps the parameters.
package com.iflytek.cloud

import android.content.Context

class SpeechUtility private constructor(private val params: String) {
  companion object {
    @JvmStatic
    fun createUtility(context: Context, params: String): SpeechUtility = SpeechUtility(params)
  }
}
