/*
 * Class-list request that sends a GET and parses the reply as ArrayList<Clazz>; withClazzes must
 * be called before buildRequest, because it is what sets the lateinit endpoint.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model2.Clazz
import okhttp3.Request

class ClazzesGetRequest : ListRequest<Clazz>(), ClazzRequestable {

    fun withClazzes(): ClazzesGetRequest {
        endpoint = "/v2/clazzes"
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
            .get()
            .build()
    }
}
