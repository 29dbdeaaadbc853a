/*
 * Sends a POST that confirms one homework info and parses the reply as HomeworkBundle.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.HomeworkBundle
import okhttp3.Request

class ConfirmHomeworkInfoRequest : ParsedRequest<HomeworkBundle>(), ClazzRequestable {

  fun setHomework(homework: Long) {
    // The key matches the {homework} placeholder in the path chosen by useConfirmPath, so both
    // calls are needed.
    interpolations["homework"] = homework
  }

  override fun buildRequest(baseUrl: String): Request {
    buildRequestBuilder(baseUrl).apply {
      post(buildRequestBody())
      return build()
    }
  }

  fun useConfirmPath() {
    endpoint = "/v3/teachers/homework_infos/{homework}/confirm"
  }

}
