/*
 * Revokes the current access token by POST to the OAuth revoke endpoint and clears the locally
 * held token whatever the server replies. setTokenHolder must run first, since it sets the
 * endpoint and the holder that setToken and both parse methods read.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.client.TokenHolder
import okhttp3.Request
import okhttp3.Response

class RevokeTokenRequest : ParsedRequest<String>(), ClazzRequestable {
    lateinit var tokenHolder: TokenHolder

    fun setToken() {
        // tokenHolder is lateinit, so calling this before setTokenHolder throws.
        this.addField("token", tokenHolder.getToken().accessToken)
    }

    fun setTokenHolder(tokenHolder: TokenHolder) = apply {
        this.endpoint = "/oauth/revoke"
        this.tokenHolder = tokenHolder
    }

    // The local token is dropped even when the server rejects the revocation
    override fun parseErrorResponse(response: Response): String {
        tokenHolder.onReset()
        return "OK"
    }

    override fun parseSuccess(response: Response): String {
        // The body is closed unread so the connection is released; the result is always the string
        // OK.
        response.body()?.close()
        tokenHolder.onReset()
        return "OK"
    }

    override fun buildRequest(baseUrl: String): Request {
        val token = tokenHolder.getToken()
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }
}
