/*
 * Builds a GET for the submitted speakable records of one homework paper, parsed as
 * PaperRecording. setHomeworkPaperId fills the homework_paper key named by the endpoint's
 * placeholder, and submittedRecordsPath is the only method here that assigns the endpoint.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.PaperRecording
import okhttp3.Request

class HomeworkPaperSubmittedRecordsRequest : ParsedRequest<PaperRecording>(), ClazzRequestable {

    fun setHomeworkPaperId(homeworkPaperId: Long) {
        interpolations["homework_paper"] =  homeworkPaperId
    }

    fun submittedRecordsPath() {
        endpoint = "/v3/teachers/homework_papers/{homework_paper}/speakable_records/submitted"
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
