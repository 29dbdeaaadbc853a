/*
 * Builds a POST for the exam that follows a given one and parses it as an ExamSet. Only the given
 * exam's id is used, to fill the {exam} placeholder.
 */
package com.ll100.leaf.request

import com.ll100.leaf.model.ExamSet
import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import okhttp3.Request

class ExamNextRequest : ParsedRequest<ExamSet>(), ClazzRequestable {

	fun setExam(examInfo: ExamSet) {
		interpolations.put("exam", examInfo.id)
	}

	fun prepare() {
		setEndpoint("/v3/students/exams/{exam}/next")
	}

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }
}
