/*
 * Exchanges a perishable token, stored under the placeholder in the endpoint path, for
 * Credentials2 through a POST. Error responses are routed through checkResponse. It turns status
 * 404 into a ClientRequestException with a fixed message and passes every other error status to
 * the inherited parsing.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClientRequestException
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.client.SmsRequestable
import com.ll100.leaf.model.Credentials2
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class PersonationAccessTokenRequest : ParsedRequest<Credentials2>(), SmsRequestable {

    fun prepare(): PersonationAccessTokenRequest {
        setEndpoint("/v3/personations/{perishable_token}/access_token")
        return this
    }

    fun setPerishableToken(perishableToken: String): PersonationAccessTokenRequest {
        interpolations.put("perishable_token", perishableToken)
        return this
    }

    /**
     * Delegating here makes the 404 check run before the parent's error parsing.
     */
    override fun parseErrorResponse(response: Response): Credentials2 {
        return checkResponse(response)
    }

    // A 404 means the scanned QR code's token is not valid
    @Throws(IOException::class, ClientRequestException::class)
    protected fun checkResponse(response: Response): Credentials2 {
        // Only the exact code 404 is special-cased; any other status reaches
        // super.parseErrorResponse.
        if (404 == response.code()) {
            throw ClientRequestException("二维码无效")
        }
        return super.parseErrorResponse(response)
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }
}
