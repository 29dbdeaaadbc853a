/*
 * Fetches a student's draft answer sheet for one homework and wraps it in an AnswerSheetItem, so
 * callers get an empty item instead of an error when there is no draft.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.AnswerSheetItem
import com.ll100.leaf.model.HomeworkRecord
import com.ll100.leaf.utils.GsonHelper
import okhttp3.Request
import okhttp3.Response

class HomeworkDraftAnswerSheetRequest : ParsedRequest<AnswerSheetItem>(), ClazzRequestable {
    fun setHomework(homework: Long) {
        interpolations["homework"] = homework
    }

    fun setPath() {
        endpoint = "/v3/students/homeworks/{homework}/answer_sheets/draft"
    }

    override fun parseResponse(response: Response): AnswerSheetItem {
        // A 404 means there is no draft and yields AnswerSheetItem(null). It is checked before
        // isSuccessful, because otherwise it would reach the parent parser as a failure.
        if (response.code() == 404) {
            return AnswerSheetItem(null)
        }

        // A successful body is decoded as a HomeworkRecord, and any other failing code is handled
        // by the parent parseResponse.
        if (response.isSuccessful) {
            val homeworkRecord = GsonHelper.instance.fromJson<HomeworkRecord>(readBody(response), HomeworkRecord::class.java)
            return AnswerSheetItem(homeworkRecord)
        }

        return super.parseResponse(response)
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
