/*
 * Builds a PATCH to the account upgrade endpoint that carries an SMS confirmation answer as a form
 * field and reads the reply as Credentials2. prepare and the setter return the same instance, so
 * calls can be chained.
 */
package com.ll100.leaf.request

import com.ll100.leaf.client.ClazzRequestable
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.Credentials2
import okhttp3.Request

class AccountUpgradeRequest : ParsedRequest<Credentials2>(), ClazzRequestable {

    fun prepare(): AccountUpgradeRequest {
        setEndpoint("/v3/account/upgrade")
        return this
    }

    fun setSmsConfirmationAnswer(smsConfirmationAnswer: String): AccountUpgradeRequest {
        addField("sms_confirmation_answer", smsConfirmationAnswer)
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).patch(buildRequestBody()).build()
    }
}
