// Stand-in for the stkouyu scorer's OnInitEngineListener (not served; vendor SDK): told how
// starting the scoring engine goes.
package com.stkouyu.listener

interface OnInitEngineListener {
  fun onStartInitEngine()

  fun onInitEngineSuccess()

  fun onInitEngineFailed()
}
