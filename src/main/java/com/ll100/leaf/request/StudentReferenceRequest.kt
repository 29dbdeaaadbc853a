/*
 * GETs the MediaBlock that a student reference token points to, with the token stored under the
 * path placeholder. The setters return Unit, so prepare and setToken are separate calls.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.MediaBlock
import okhttp3.Request

class StudentReferenceRequest : ParsedRequest<MediaBlock>(), ClazzRequestable {

    fun setToken(token: String) {
        interpolations.put("token", token)
    }

    fun prepare() {
        setEndpoint("/v3/students/references/{token}")
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }

}
