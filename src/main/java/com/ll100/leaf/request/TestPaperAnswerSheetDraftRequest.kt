/*
 * Fetches a student's saved draft answer sheet for a test paper. A draft that exists is wrapped in
 * an AnswerSheetItem, and a 404 is turned into an empty item instead of an error. parseResponse is
 * overridden so callers always get an item back for those two cases.
 */
package com.ll100.leaf.request

import com.ll100.leaf.model.AnswerSheetItem
import com.ll100.leaf.model.HomeworkRecord
import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.utils.GsonHelper
import okhttp3.Request
import okhttp3.Response

class TestPaperAnswerSheetDraftRequest : ParsedRequest<AnswerSheetItem>(), ClazzRequestable {

	fun setTestPaper(testPaper: Long) {
		interpolations.put("test_paper", testPaper)
	}

	fun prepare() {
		setEndpoint("/v3/students/test_papers/{test_paper}/answer_sheets/draft")
	}

    override fun parseResponse(response: Response): AnswerSheetItem {
        // 404 means there is no draft; wrap an empty result instead of failing
        if (response.code() == 404) {
            return AnswerSheetItem(null)
        } else if (response.isSuccessful) {
            // A successful body is HomeworkRecord JSON, decoded with GsonHelper and then wrapped.
            val data = GsonHelper.fromJson(readBody(response), HomeworkRecord::class.java)
            return AnswerSheetItem(data)
        }
        // Any other failing status goes to the base class's normal handling.
        return super.parseResponse(response)
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
