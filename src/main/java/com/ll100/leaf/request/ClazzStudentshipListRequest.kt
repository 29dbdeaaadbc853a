/*
 * Builds a GET listing the studentships of a class for a student, parsed as Enrollment items, with
 * the class id filling the {clazz} placeholder.
 */
package com.ll100.leaf.request

import com.ll100.leaf.model.Enrollment
import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ListRequest
import okhttp3.Request

class ClazzStudentshipListRequest : ListRequest<Enrollment>(), ClazzRequestable {

	fun setClazz(clazz: Long) {
		interpolations.put("clazz", clazz)
	}

	fun prepare() {
		setEndpoint("/v3/students/clazzes/{clazz}/studentships")
	}

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }
}
