/*
 * Holds playback progress for a homework paper: seconds or units played, and a finished flag that
 * starts null.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class PlaybackRecord : BaseModel() {
  var playedTime: Double = 0.0
  var finished: Boolean? = null
  var homeworkPaperId: Long = 0
}
