/*
 * GETs a repeat-text media block with its events from the teachers path, addressed by a token in
 * the URL. It differs from StudentRepeatTextsRequest only in the path prefix.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.MediaBlockWithEvents
import okhttp3.Request

class TeacherRepeatTextsRequest : ParsedRequest<MediaBlockWithEvents>(), ClazzRequestable {
    fun setToken(token: String) {
        interpolations.put("token", token)
    }

    fun prepare() {
        setEndpoint("/v3/teachers/repeat_texts/{token}")
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
