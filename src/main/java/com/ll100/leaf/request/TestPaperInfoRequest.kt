/*
 * Builds a GET for one test paper info, looked up by a string token rather than a numeric id, and
 * parses the reply as a PaperBundle.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.PaperBundle
import okhttp3.Request

class TestPaperInfoRequest : ParsedRequest<PaperBundle>(), ClazzRequestable {
    fun setToken(token: String) {
        interpolations["token"] = token
    }

    fun setPath() {
        endpoint = "/v3/teachers/test_paper_infos/{token}"
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
