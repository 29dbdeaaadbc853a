/*
 * Records time spent on a homework's reference material by POSTing an integer spent_time for one
 * homework, and reads the reply as a HomeworkPaperProgress. Its setters return Unit rather than
 * the request, so each one is called as a separate statement.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.HomeworkPaperProgress
import okhttp3.Request

class HomeworkReferenceRecordRequest : ParsedRequest<HomeworkPaperProgress>(), ClazzRequestable {
    fun setHomeworkId(homeworkId: Long) {
        interpolations.put("homework", homeworkId)
    }

    fun prepare() {
        setEndpoint("/v3/students/homeworks/{homework}/reference_records")
    }

    fun setSpentTime(spentTime: Int) {
        addIntField("spent_time", spentTime)
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }
}
