/*
 * GETs a student's repeat-text media block with its events, addressed by a token in the URL path,
 * and parses the reply as a MediaBlockWithEvents.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.MediaBlockWithEvents
import okhttp3.Request

class StudentRepeatTextsRequest : ParsedRequest<MediaBlockWithEvents>(), ClazzRequestable {
    fun setToken(token: String) {
        interpolations.put("token", token)
    }

    fun prepare() {
        setEndpoint("/v3/students/repeat_texts/{token}")
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
