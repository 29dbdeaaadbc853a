/*
 * Turns an OkHttp response into a value of type argument T or into an exception. parseResponse
 * passes 2xx responses to parseSuccess, which reads and closes the body and hands it with
 * responseType to GsonHelper. Every other response goes to parseErrorResponse, which maps the
 * status code to a ClientRequestException subtype with a user-facing message. responseType is
 * fixed at construction, and both parse methods are open for subclasses to override.
 */
package com.ll100.leaf.client

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.ll100.leaf.model2.ErrorCollector
import com.ll100.leaf.model2.ServerErrorBody
import com.ll100.leaf.utils.GenericTypeResolver
import com.ll100.leaf.utils.GsonHelper
import okhttp3.Response
import java.io.IOException
import java.lang.reflect.Type

@Suppress("UNUSED")
abstract class ParsedRequest<T> : BaseRequest() {
    /**
     * ListRequest's init runs after this class's init and wraps the value, so for
     * ListRequest<Clazz> it ends as ArrayList<Clazz>.
     */
    var responseType: Type

    /**
     * Construction throws NullPointerException when no type argument resolves.
     */
    init {
        // Response type taken from the subclass's first type argument
        responseType = GenericTypeResolver
            .getTypeArgumentOf<Any>(this, 0) ?: throw NullPointerException()
    }

    /**
     * Every path throws, and the order of the checks decides which exception a code gets.
     */
    @Throws(IOException::class, ClientRequestException::class)
    protected open fun parseErrorResponse(rawResponse: Response): T {
        val headers = rawResponse.headers()
        val headersSmallCase = parseHeaders(headers)

        if (rawResponse.code() == 402) {
            throw ClientRequestException("无法使用该功能, 请去家长端开通", headersSmallCase)
        }

        if (rawResponse.code() == 412) {
            // The 412 body is read as the captcha key and image URL that the exception carries.
            val error = GsonHelper.fromJson2(rawResponse.body()!!.string(), CaptchaErrorObject::class.java)
            throw ClientCaptchaRequiredException("验证码输入有误", headersSmallCase, error)
        }

        if (rawResponse.code() == 403) {
            throw ClientRequestException("您当前没有权限进行此操作", headersSmallCase)
        }

        if (rawResponse.code() == unprocessableCode) {
            val err = GsonHelper.fromJson2(rawResponse.body()!!.string(), ErrorCollector::class.java)
            val responseHeaders = rawResponse.headers()
            val responseHeadersSmallCase = parseHeaders(responseHeaders)

            throw ClientRequestInvalidException(err, responseHeadersSmallCase)
        }

        // 503 is checked before the general 500-and-up branch so that the server's reason text can
        // be shown; the exception thrown inside the try is not a JsonParseException, so it
        // propagates.
        if (rawResponse.code() == 503) {
            try {
                val err = GsonHelper.fromJson2(rawResponse.body()?.string()?:"", ServerErrorBody::class.java)

                throw ClientRequestException(err.reason ?: "服务器错误, 请稍后重试. 如未解决请检查客户端版本.")
            } catch (e: JsonParseException) {
                throw ClientRequestException("服务器错误, 请稍后重试. 如未解决请检查客户端版本.")
            }
        }

        if (rawResponse.code() >= 500) {
            throw ClientRequestException("服务器错误, 请稍后重试. 如未解决请检查客户端版本.")
        }

        // client 已经过期
        if (rawResponse.code() >= 410) {
            // Reached by codes from 410 to 499 other than 412 and 422; for example 429 lands here,
            // while 404 falls through to the generic message.
            throw ClientRequestException("客户端版本过期, 请重新下载客户端.")
        }

        if (rawResponse.code() == 409) {
            throw ClientRequestException("请不要重复提交数据, 请退出刷新.")
        }

        if (rawResponse.code() == 401) {
            throw ClientUnauthorizedException("客户端认证失败, 请重新登陆.")
        }

        if (rawResponse.code() == 400) {
            when(rawResponse.header("content-type")?.contains("json")) {
                true -> {
                    try {
                        // peekBody leaves the body unconsumed, so the log line below can still
                        // read it.
                        val obj = Gson().fromJson(rawResponse.peekBody(Long.MAX_VALUE).string(), JsonObject::class.java)
                        val error = obj?.get("error")?.takeIf { it.isJsonPrimitive }
                        // Any other JSON error on a 400 falls through to the generic message.
                        when(error?.asString == "invalid_grant") {
                            true -> throw ClientUnauthorizedException("客户端认证失败, 请重新登陆.")
                            else -> {}
                        }
                    } catch (e: JsonParseException) {
                        throw ClientRequestException("接收数据失败, 请稍后重试. 如未解决请检查客户端版本.")
                    }
                }
                else -> {}
            }
        }

        // Reading the body here consumes it.
        Log.i("Response Code: " + rawResponse.code(), "Response Body: " + rawResponse.body()?.string())

        throw ClientRequestException("接收数据失败, 错误码: ${rawResponse.code()}, 请稍后重试. 如未解决请检查客户端版本.")
    }

    /**
     * isSuccessful covers codes 200 to 299.
     */
    @Throws(IOException::class, ClientRequestException::class)
    open fun parseResponse(rawResponse: Response): T {
        return if (rawResponse.isSuccessful) {
            parseSuccess(rawResponse)
        } else {
            parseErrorResponse(rawResponse)
        }
    }

    @Throws(IOException::class, ClientRequestException::class)
    protected open fun parseSuccess(rawResponse: Response): T {
        return GsonHelper.fromJson2(rawResponse.readBody(), responseType)
    }

    // The call form readBody(response); the JVM name keeps it apart from the extension below.
    @Throws(IOException::class)
    @JvmName("readBodyOf")
    fun readBody(response: Response): String = response.readBody()

    @Throws(IOException::class)
    fun Response.readBody(): String {
        return try {
            this.body()?.string().orEmpty()
        } finally {
            this.body()?.close()
        }
    }
}
