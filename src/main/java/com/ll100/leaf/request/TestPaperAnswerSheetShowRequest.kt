/*
 * Builds a GET for one answer sheet of a test paper, parsed as a HomeworkRecord. Both the test
 * paper id and the answer sheet id must be set, because the endpoint has a placeholder for each.
 */
package com.ll100.leaf.request

import com.ll100.leaf.model.HomeworkRecord
import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import okhttp3.Request

class TestPaperAnswerSheetShowRequest : ParsedRequest<HomeworkRecord>(), ClazzRequestable {
	fun setAnswerSheet(answerSheet: Long) {
		interpolations.put("answer_sheet", answerSheet)
	}

	fun setTestPaper(testPaper: Long) {
		interpolations.put("test_paper", testPaper)
	}

	fun prepare() {
		setEndpoint("/v3/students/test_papers/{test_paper}/answer_sheets/{answer_sheet}")
	}

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
