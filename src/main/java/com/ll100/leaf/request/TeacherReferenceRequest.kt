/*
 * Teacher-side counterpart of the student reference lookup. It GETs the MediaBlock for a token
 * placed in the teachers references path.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.MediaBlock
import okhttp3.Request

class TeacherReferenceRequest : ParsedRequest<MediaBlock>(), ClazzRequestable {
    fun setToken(token: String) {
        interpolations.put("token", token)
    }

    fun prepare() {
        setEndpoint("/v3/teachers/references/{token}")
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
