/*
 * Captcha key and image URL parsed from an HTTP 412 body.
 */
package com.ll100.leaf.client

class CaptchaErrorObject {
    lateinit var captchaKey: String
    lateinit var captchaImageUrl: String
}
