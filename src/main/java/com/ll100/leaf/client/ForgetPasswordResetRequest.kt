/*
 * PATCH request that resets a forgotten password and parses the reply as AccountVerification.
 * withForgetPasswordPath sets the {token} endpoint, withSmsToken fills that variable, and
 * withSmsConfirmationAnswer adds the form field. The template is expanded only in buildRequest, so
 * the three calls may come in any order before it.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Token
import com.ll100.leaf.model2.AccountVerification
import okhttp3.Request

class ForgetPasswordResetRequest : ParsedRequest<AccountVerification>(), SmsRequestable {

    fun withSmsConfirmationAnswer(smsConfirmationAnswer: String): ForgetPasswordResetRequest {
        addField("sms_confirmation_answer", smsConfirmationAnswer)
        return this
    }

    fun withSmsToken(smsToken: Token): ForgetPasswordResetRequest {
        interpolations["token"] = smsToken.token
        return this
    }

    fun withForgetPasswordPath(): ForgetPasswordResetRequest {
        endpoint = "/v2/forget_passwords/{token}"
        return this
    }

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl)
            .patch(buildRequestBody())
            .build()
    }

}
