// Stand-in for iFlytek's InitListener (not served; vendor SDK): told when a recognizer or
// synthesizer is ready.
package com.iflytek.cloud

fun interface InitListener {
  fun onInit(code: Int)
}
