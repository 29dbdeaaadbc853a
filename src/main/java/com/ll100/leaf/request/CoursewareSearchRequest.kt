/*
 * Searches teacher coursewares by GET and pages with a row cursor. The caller passes the last row
 * id it has seen as before_row_id. parseResponse returns the papers together with the
 * x-pagination-last-row-id header, which the caller uses for the next page.
 */
package com.ll100.leaf.request

import com.google.gson.reflect.TypeToken
import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.RowData
import com.ll100.leaf.model.Paper
import com.ll100.leaf.utils.GsonHelper
import okhttp3.Request
import okhttp3.Response

class CoursewareSearchRequest : ParsedRequest<RowData<Paper>>(), ClazzRequestable {
    fun setFilter(filter: String) {
        addQuery("filter", filter)
    }

    fun setBeforeRowId(beforeRowId: String?) {
        // With a null cursor no before_row_id is sent, which requests the first page.
        if (beforeRowId != null) {
            addQuery("before_row_id", beforeRowId)
        }
    }

    fun setGrouping(grouping: String?) {
        // Unlike the cursor, a null grouping is passed to addQuery without a check.
        addQuery("grouping", grouping)
    }

    fun setSubjectId(subjectId: Long) {
        addLongQuery("textbook[subject_id]", subjectId)
    }

    fun setLimit(limit: Int) {
        addIntQuery("limit", limit)
    }

    fun setPath() {
        endpoint = "/v3/teachers/coursewares"
    }

    override fun parseResponse(response: Response): RowData<Paper> {
        // The body is decoded as a JSON array of Paper through a TypeToken, because a plain class
        // literal cannot carry the ArrayList element type.
        val list = GsonHelper.instance.fromJson<ArrayList<Paper>>(readBody(response), object : TypeToken<ArrayList<Paper>>() {}.type)
        return RowData(response.header("x-pagination-last-row-id", ""), list)
    }

    fun setSort(sort: String) {
        addQuery("sort", sort)
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
