/*
 * Changes the account's phone with a PATCH to the same endpoint that the unbind request deletes
 * from. It sends a token id, the SMS confirmation answer and the new unconfirmed phone as form
 * fields, and parses the reply as a User.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.User
import okhttp3.Request

class PhoneUpdateRequest : ParsedRequest<User>(), ClazzRequestable {

    fun prepare(): PhoneUpdateRequest {
        setEndpoint("/v3/account/phone")
        return this
    }

    fun setTokenId(token: String): PhoneUpdateRequest {
        addField("id", token)
        return this
    }

    fun setSmsConfirmationAnswer(sms: String): PhoneUpdateRequest {
        addField("sms_confirmation_answer", sms)
        return this
    }

    fun setUnconfirmedPhone(phone: String): PhoneUpdateRequest {
        addField("unconfirmed_phone", phone)
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).patch(buildRequestBody()).build()
    }

}
