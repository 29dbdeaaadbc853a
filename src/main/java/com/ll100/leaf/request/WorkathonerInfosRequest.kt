/*
 * Fetches a page of workathoner infos with a GET and parses it into one PagedResponse. Filter,
 * limit, row cursor and subject id are sent as query parameters.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.PagedResponse
import okhttp3.Request

class WorkathonerInfosRequest : ParsedRequest<PagedResponse>(), ClazzRequestable {

    fun prepare() {
        setEndpoint("/v3/students/workathoner_infos_pagination")
    }

    fun setFilter(filter: String?) {
        addQuery("filter", filter)
    }

    fun setLimit(limit: Int?) {
        addQuery("limit", limit.toString())
    }

    fun setBeforeRowId(beforeRowId: String?) {
        // A null cursor omits before_row_id, and a null subject id likewise omits
        // workathon[subject_id].
        if (beforeRowId != null) addQuery("before_row_id", beforeRowId)
    }

    fun setWorkathonSubjectId(workathonSubjectId: Long?) {
        if (workathonSubjectId != null) {
            addLongQuery("workathon[subject_id]", workathonSubjectId)
        }
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }

}
