/*
 * Builds a PUT that marks one notice as read. setNoticeId and markAsRead return this, so they
 * chain before buildRequest. The reply is kept as the string from readBody rather than as a parsed
 * model.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import okhttp3.Request
import okhttp3.Response

class NoticeMarkAsReadRequest : ParsedRequest<String>(), ClazzRequestable {
    fun setNoticeId(noticeId: Long): NoticeMarkAsReadRequest {
        interpolations["notice"] = noticeId
        return this
    }

    fun markAsRead(): NoticeMarkAsReadRequest {
        endpoint = "/v3/account/notices/{notice}/mark_as_read"
        return this
    }

    override fun parseSuccess(response: Response): String {
        return response.readBody()
    }

    override fun buildRequest(baseUrl: String): Request {
        return this.buildRequestBuilder(baseUrl).put(buildRequestBody()).build()
    }
}
