/*
 * Loads the interpretation of one student answer sheet within a homework as a QuestionDetailIndex
 * by GET. Both ids are needed because the endpoint carries a placeholder for each.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.QuestionDetailIndex
import okhttp3.Request

class HomeworkInterpretationRequest : ParsedRequest<QuestionDetailIndex>(), ClazzRequestable {
    fun setAnswerSheetId(value: Long) {
        interpolations["answer_sheet"] = value
    }

    fun setHomeworkId(value: Long) {
        interpolations["homework"] = value
    }

    fun setEndpoint() {
        endpoint = "/v3/students/homeworks/{homework}/answer_sheets/{answer_sheet}/interpretation"
    }

    override fun buildRequest(baseUrl: String): Request {
        // A GET has no body, so the ids reach the server only through the URL.
        return buildRequestBuilder(baseUrl).get().build()
    }
}
