/*
 * Fetches the paper for one student homework by GET and wraps it in a HomeworkPaperItem whose
 * paper may be null. parseResponse handles the not-found and success cases itself and leaves other
 * responses to the inherited handling.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.HomeworkPaperItem
import com.ll100.leaf.utils.GsonHelper
import okhttp3.Request
import okhttp3.Response

class HomeworkPaperRequest : ParsedRequest<HomeworkPaperItem>(), ClazzRequestable {
    fun setHomeworkId(value: Long) {
        interpolations["homework"] = value
    }

    fun setEndpoint() {
        endpoint = "/v3/students/homeworks/{homework}/homework_paper"
    }

    override fun parseResponse(response: Response): HomeworkPaperItem {
        // A missing paper yields an empty item instead of an error
        if (response.code() == 404) {
            return HomeworkPaperItem(null)
        }
        // The successful body is read as text and mapped by the shared Gson instance straight to a
        // HomeworkPaper.
        if (response.isSuccessful) {
            val json = readBody(response)
            val homeworkPaper = GsonHelper.instance.fromJson(json, HomeworkPaper::class.java)
            return HomeworkPaperItem(homeworkPaper)
        }
        // Any other status, such as a server error, falls back to the base class behaviour.
        return super.parseResponse(response)
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
