/*
 * Builds a GET for the interpretation of one test paper info, named by the token stored under
 * {token}, and parses the reply as a QuestionDetailIndex.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.QuestionDetailIndex
import okhttp3.Request

class TestPaperInterpretationRequest : ParsedRequest<QuestionDetailIndex>(), ClazzRequestable {
    fun setToken(token: String) {
        interpolations["token"] = token
    }

    fun setInterpretationPath() {
        endpoint = "/v3/teachers/test_paper_infos/{token}/interpretation"
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
