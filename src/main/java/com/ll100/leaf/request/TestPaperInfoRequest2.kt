/*
 * Builds a GET for a student's test paper info by token, parsed as PaperBundle. setToken fills the
 * token placeholder that testPaperInfoPath puts into the endpoint.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.PaperBundle
import okhttp3.Request

/**
 * 学生试卷信息
 */
class TestPaperInfoRequest2() : ParsedRequest<PaperBundle>(), ClazzRequestable {

    fun setToken(token: String) {
        interpolations["token"] =  token
    }

    fun testPaperInfoPath() {
        endpoint = "/v3/students/test_paper_infos/{token}"

    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
