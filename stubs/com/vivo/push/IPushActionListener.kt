// Stand-in for vivo push's IPushActionListener (not served; vendor SDK): told the state code of a
// push client action (0 is success).
package com.vivo.push

fun interface IPushActionListener {
  fun onStateChanged(state: Int)
}
