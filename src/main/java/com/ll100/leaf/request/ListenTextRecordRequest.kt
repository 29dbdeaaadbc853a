/*
 * Posts a student's listening progress for one homework, and parses the reply as a PlaybackRecord.
 * The progress is whether playback finished, the played time and the spent time.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.PlaybackRecord
import okhttp3.Request

class ListenTextRecordRequest : ParsedRequest<PlaybackRecord>(), ClazzRequestable {
  fun setFinished(finished: Boolean) {
    addBooleanField("finished", finished)
  }

  /**
   * The played time may be null and is passed to addDoubleField unchanged.
   */
  fun setPlayedTime(playedTime: Double?) {
    addDoubleField("played_time", playedTime)
  }

  fun setSpentTime(spentTime: Int) {
    addIntField("spent_time", spentTime)
  }

  /**
   * The key matches the {homework} placeholder in the path set by setListenTextRecordsPath.
   */
  fun setHomeworkId(homeworkId: Long) {
    interpolations["homework"] = homeworkId
  }

  fun setListenTextRecordsPath() {
    setEndpoint("/v3/students/homeworks/{homework}/listen_text_records")
  }

  override fun buildRequest(baseUrl: String): Request {
    return this.buildRequestBuilder2(baseUrl)
      .post(this.buildRequestBody())
      .build()
  }
}
