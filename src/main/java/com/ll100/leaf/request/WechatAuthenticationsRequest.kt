/*
 * Lists the account's WeChat authentications with a GET, returned as NamedEntry items. The request
 * takes no parameters, so calling prepare is the only setup.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ListRequest
import com.ll100.leaf.model.NamedEntry
import okhttp3.Request

class WechatAuthenticationsRequest : ListRequest<NamedEntry>(), ClazzRequestable {

    fun prepare(): WechatAuthenticationsRequest {
        setEndpoint("/v3/account/wechat_authentications")
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).get().build()
    }

}
