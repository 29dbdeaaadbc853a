/*
 * Builds the request for one homework's submitted speakable records on the student path, parsed as
 * PaperRecording. setHomeworkId fills the homework placeholder, and submittedRecordsPath sets the
 * endpoint.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.PaperRecording
import okhttp3.Request

class HomeworkSubmittedRecordsRequest : ParsedRequest<PaperRecording>(), ClazzRequestable {

    fun setHomeworkId(homeworkId: Long) {
        interpolations["homework"] =  homeworkId
    }

    fun submittedRecordsPath() {
        endpoint = "/v3/students/homeworks/{homework}/speakable_records/submitted"
    }

    override fun buildRequest(baseUrl: String): Request {
        // No method is chosen here, so it stays as buildRequestBuilder leaves it.
        return buildRequestBuilder(baseUrl).build()
    }
}
