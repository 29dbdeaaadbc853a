/*
 * Adds response parsing to BaseRequest. The body of a successful response is read as text and
 * decoded by DeviceJson into the type argument that the subclass fixed, and an unsuccessful
 * response throws.
 */
package com.ll100.small_coin.api

import com.ll100.small_coin.json.DeviceJson
import java.io.IOException
import java.lang.reflect.Type
import okhttp3.Response

abstract class JsonRequest<T>: BaseRequest() {

    // Response class taken from the subclass's type argument
    private val responseType: Type = TypeArgumentResolver.getTypeArgumentOfObject<T>(this, 0)!!

    open fun parseResponse(response: Response): T {
        if (!response.isSuccessful) {
            throwUnsuccessful(response)
        }
        return parseBody(response)
    }

    protected open fun parseBody(response: Response): T {
        return DeviceJson.fromJson(readBody(response), responseType)
    }

    private fun throwUnsuccessful(response: Response): Nothing {
        throw Exception("")
    }

    @Throws(IOException::class)
    fun readBody(response: Response): String {
        // The body is closed in finally even if reading fails, and a missing body reads as an
        // empty string.
        try {
            return response.body()?.string() ?: ""
        } finally {
            response.body()?.close()
        }
    }
}
