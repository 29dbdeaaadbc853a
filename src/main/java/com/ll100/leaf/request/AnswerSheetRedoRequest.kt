/*
 * Builds a POST that asks the server to redo the exams of one answer sheet and parses the reply as
 * an ExamSet. The id is stored under the key matching the {answer_sheet_id} placeholder that
 * prepare puts in the endpoint.
 */
package com.ll100.leaf.request

import com.ll100.leaf.model.ExamSet
import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import okhttp3.Request

class AnswerSheetRedoRequest : ParsedRequest<ExamSet>(), ClazzRequestable {

	fun setAnswerSheetId(answerSheetId: Long) {
		interpolations.put("answer_sheet_id", answerSheetId)
	}

	fun prepare() {
		setEndpoint("/v3/students/answer_sheets/{answer_sheet_id}/redo_exams")
	}

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }
}
