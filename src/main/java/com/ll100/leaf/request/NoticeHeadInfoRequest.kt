/*
 * Builds a GET for notice summaries. Each optional filter becomes a query parameter only when its
 * setter is called.
 */
package com.ll100.leaf.request

import android.os.Build
import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ListRequest
import com.ll100.leaf.model.NoticeSummary
import okhttp3.Request

class NoticeHeadInfoRequest : ListRequest<NoticeSummary>(), ClazzRequestable {
    fun setAvailableFilter() {
        addQuery("filter", "available")
    }

    fun setLimit(value: Int) {
        addIntQuery("limit", value)
    }

    fun setModal() {
        addBooleanQuery("modal", true)
    }

    fun setEndpoint() {
        endpoint = "/v3/account/notice_head_infos"
    }

    fun setChannels() {
        // The list holds one channel, ANDROID followed by the device API level, so API 30 sends
        // channels[]=ANDROID30.
        for (channel in listOf("ANDROID${Build.VERSION.SDK_INT}")) {
            addQuery("channels[]", channel)
        }
    }

    fun setUnreaded() {
        // The key is spelled unreaded, exactly as it is sent to the server.
        addBooleanQuery("unreaded", true)
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
