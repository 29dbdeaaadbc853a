/*
 * Loads one account notice as an Announcement by GET, with the notice id keyed to the {notice_id}
 * placeholder of the endpoint.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.Announcement
import okhttp3.Request

class NoticeDetailRequest : ParsedRequest<Announcement>(), ClazzRequestable {
    fun setNoticeId(value: Long) {
        interpolations["notice_id"] = value
    }

    fun setEndpoint() {
        endpoint = "/v3/account/notices/{notice_id}"
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
