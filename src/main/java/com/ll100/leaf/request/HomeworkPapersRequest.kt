/*
 * Teacher-side GET that lists the HomeworkPaper entries of one homework; setHomeworkId fills the
 * {homework} placeholder, and setEndpoint must also run before buildRequest.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ListRequest
import com.ll100.leaf.model.HomeworkPaper
import okhttp3.Request

class HomeworkPapersRequest : ListRequest<HomeworkPaper>(), ClazzRequestable {
    fun setHomeworkId(value: Long) {
        interpolations["homework"] = value
    }

    fun setEndpoint() {
        endpoint = "/v3/teachers/homeworks/{homework}/homework_papers"
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
