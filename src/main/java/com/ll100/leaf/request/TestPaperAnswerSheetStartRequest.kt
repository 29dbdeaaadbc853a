/*
 * Builds a POST that starts an answer sheet for a test paper and parses the new sheet as a
 * HomeworkRecord. The test paper id fills the endpoint placeholder.
 */
package com.ll100.leaf.request

import com.ll100.leaf.model.HomeworkRecord
import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import okhttp3.Request

class TestPaperAnswerSheetStartRequest : ParsedRequest<HomeworkRecord>(), ClazzRequestable {

	fun setSchoolbookId(schoolbookId: Long) {
		// The schoolbook id goes in the query string, not in the posted body.
		addLongQuery("schoolbook_id", schoolbookId)
	}

	fun setTestPaper(testPaper: Long) {
		interpolations.put("test_paper", testPaper)
	}

	fun prepare() {
		setEndpoint("/v3/teachers/test_papers/{test_paper}/answer_sheets/start")
	}

	override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }

}
