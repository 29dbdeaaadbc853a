package com.ll100.leaf.client

import java.util.HashMap

/**
 * Raised for HTTP 412; it carries the captcha key and image URL so the caller can show a challenge
 * and retry.
 */
class ClientCaptchaRequiredException(errors: String, headers: HashMap<String, String>, captchaErrorObject: CaptchaErrorObject) :
        ClientRequestException(errors, headers) {

    val captchaError: CaptchaErrorObject

    init {
        this.headers = headers
        this.captchaError = captchaErrorObject
    }

    /**
     * The captcha's key and image URL under the header names the other version's screens read.
     */
    fun captchaParams(): Map<String, String> =
        mapOf("captcha-key" to captchaError.captchaKey, "captcha-image-url" to captchaError.captchaImageUrl)

}
