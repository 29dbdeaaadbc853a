/*
 * Builds a PATCH to the allow_display_correct action of one homework info. The homework is named
 * by the id stored under the {homework} key, and the reply is parsed as a HomeworkBundle.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.HomeworkBundle
import okhttp3.Request

class HomeworkAllowDisplayCorrectRequest : ParsedRequest<HomeworkBundle>(), ClazzRequestable {
    fun setHomework(homework: Long) {
        interpolations["homework"] = homework
    }

    fun setPath() {
        endpoint = "/v3/teachers/homework_infos/{homework}/allow_display_correct"
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).patch(buildRequestBody()).build()
    }
}
