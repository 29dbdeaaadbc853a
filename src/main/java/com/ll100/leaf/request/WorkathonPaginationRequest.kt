/*
 * Pages through a teacher's workathon infos by GET and returns a PagedList, with the cursor,
 * filter and limit passed as query parameters.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.PagedList
import okhttp3.Request

class WorkathonPaginationRequest : ParsedRequest<PagedList>(), ClazzRequestable {
    fun setBeforeRowId(value: String?) {
        // With a null cursor no before_row_id parameter is added.
        value?.let {
            addQuery("before_row_id", it)
        }
    }

    fun setFilter(value: String?) {
        addQuery("filter", value)
    }

    fun setLimit(value: Int?) {
        addQuery("limit", value.toString())
    }

    fun setEndpoint() {
        endpoint = "/v3/teachers/workathon_infos_pagination"
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
