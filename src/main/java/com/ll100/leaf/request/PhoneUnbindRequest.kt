/*
 * Removes the phone bound to the account with a DELETE whose body carries the SMS confirmation
 * answer, and reads the updated User back. The body is built with buildRequestBody so the answer
 * is sent.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.User
import okhttp3.Request

class PhoneUnbindRequest : ParsedRequest<User>(), ClazzRequestable {

    fun prepare(): PhoneUnbindRequest {
        setEndpoint("/v3/account/phone")
        return this
    }

    fun setSmsConfirmationAnswer(sms: String): PhoneUnbindRequest {
        addField("sms_confirmation_answer", sms)
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).delete(buildRequestBody()).build()
    }
}
