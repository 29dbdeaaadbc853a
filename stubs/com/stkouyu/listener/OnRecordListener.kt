// Stand-in for the stkouyu scorer's OnRecordListener (not served; vendor SDK): told of a scoring
// session's start, volume and end, with the result JSON.
package com.stkouyu.listener

interface OnRecordListener {
  fun onRecordStart()

  fun onRecording(volume: Int, frequency: Int)

  fun onRecordEnd(result: String)
}
