/*
 * Archives one workathon by PATCH to its archive endpoint, with the id keyed to the {workathon}
 * placeholder; the setters return the request so they chain.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import okhttp3.Request
import okhttp3.Response

class WorkathonArchiveRequest : ParsedRequest<String>(), ClazzRequestable {
    fun setWorkathonId(value: Long) = apply {
        interpolations["workathon"] = value
    }

    fun setEndpoint() = apply {
        endpoint = "/v3/teachers/workathons/{workathon}/archive"
    }

    /**
     * Returns the raw response body text as the result instead of mapping it to a model.
     */
    override fun parseSuccess(response: Response): String {
        return readBody(response)
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).patch(buildRequestBody()).build()
    }
}
