/*
 * Builds a GET for a student's class notices, parsed as a list of Announcement. Each configuring
 * method returns this, so setClazz, filterAvailable and prepare can be chained in one expression
 * before buildRequest.
 */
package com.ll100.leaf.request

import com.ll100.leaf.model.Announcement
import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ListRequest
import okhttp3.Request

class ClazzNoticeListRequest2 : ListRequest<Announcement>(), ClazzRequestable {

	fun filterAvailable(): ClazzNoticeListRequest2 {
		// Without this call no filter query is sent at all.
		addQuery("filter", "available")
		return this
	}

	fun setClazz(clazz: Long): ClazzNoticeListRequest2 {
		interpolations.put("clazz", clazz)
		return this
	}

	fun prepare(): ClazzNoticeListRequest2 {
		setEndpoint("/v3/students/clazzes/{clazz}/notices")
		return this
	}

	override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }

}
