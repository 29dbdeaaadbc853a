/*
 * Builds a POST that starts an answer sheet on one test paper. The schoolbook id goes as a query
 * value, the paper id is stored under the key for the {test_paper} placeholder, and the reply is
 * parsed as a HomeworkRecord.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.HomeworkRecord
import okhttp3.Request

class AnswerSheetStartRequest : ParsedRequest<HomeworkRecord>(), ClazzRequestable {
    fun setSchoolbookId(schoolbookId: Long) {
        addLongQuery("schoolbook_id", schoolbookId)
    }

    fun setTestPaper(testPaper: Long) {
        interpolations["test_paper"] = testPaper
    }

    fun setStartPath() {
        endpoint = "/v3/students/test_papers/{test_paper}/answer_sheets/start"
    }

    /**
     * The body comes from buildRequestBody; this class itself adds only query and path values.
     */
    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }
}
