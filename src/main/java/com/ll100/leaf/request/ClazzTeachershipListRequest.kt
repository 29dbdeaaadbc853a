/*
 * Builds a GET listing the teacherships of a class from the student side, parsed as Teachership
 * items. setClazz and prepare return this so the setup can be chained before buildRequest.
 */
package com.ll100.leaf.request

import com.ll100.leaf.model.Teachership
import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ListRequest
import okhttp3.Request

class ClazzTeachershipListRequest : ListRequest<Teachership>(), ClazzRequestable {

	fun setClazz(clazz: Long): ClazzTeachershipListRequest {
		interpolations.put("clazz", clazz)
		return this
	}

	fun prepare(): ClazzTeachershipListRequest {
		setEndpoint("/v3/students/clazzes/{clazz}/teacherships")
		return this
	}

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }

}
