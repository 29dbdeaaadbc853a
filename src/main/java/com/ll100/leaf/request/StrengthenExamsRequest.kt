/*
 * Asks for a strengthening exam set for one answer sheet with a POST whose path carries the answer
 * sheet id. This class sets no body fields, so the body holds only what the base class supplies.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.ExamSet
import okhttp3.Request

class StrengthenExamsRequest : ParsedRequest<ExamSet>(), ClazzRequestable {

    fun prepare(): StrengthenExamsRequest {
        setEndpoint("/v3/students/answer_sheets/{answer_sheet_id}/strengthen_exams")
        return this
    }

    fun setAnswerSheetId(answerSheetId: Long): StrengthenExamsRequest {
        interpolations.put("answer_sheet_id", answerSheetId)
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }

}
