/*
 * Holds the URL, query parameters and headers that subclasses turn into an OkHttp Request through
 * buildRequestBuilder. Parameters always go into the query string, and buildRequestBody returns an
 * empty form, even for POST or PATCH.
 */
package com.ll100.small_coin.api

import java.util.LinkedList
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.RequestBody

abstract class BaseRequest {

    lateinit var url: String
    private val queryParams = LinkedList<Pair<String, String>>()
    private val headers = LinkedList<Pair<String, String>>()

    init {
        headers.add("Accept" to "application/json")
    }

    /**
     * A null value is stored as an empty value, and repeated names are all kept, so topics[] can
     * appear once per topic.
     */
    fun addParameter(name: String, value: String?) {
        queryParams.add(name to value.orEmpty())
    }

    // Replaces an existing header of the same name, otherwise appends it
    fun addHeader(name: String, value: String?) {
        // Only the first exact, case-sensitive name match is replaced; for example, setting Accept
        // again overwrites the default added in init.
        val idx = headers.map { it.first }.indexOf(name)
        if (idx != -1) {
            headers[idx] = name to value.orEmpty()
        } else {
            headers.add(name to value.orEmpty())
        }
    }

    abstract fun buildRequest(): Request

    protected fun buildRequestBuilder(url: String): Request.Builder {
        val httpUrl = HttpUrl.parse(url)?.newBuilder()
        queryParams.forEach {
            httpUrl?.addQueryParameter(it.first, it.second)
        }

        val builder = Request.Builder().url(httpUrl?.build().toString())

        if (headers.isNotEmpty()) {
            headers.forEach { builder.addHeader(it.first, it.second) }
        }
        return builder
    }

    protected fun buildRequestBody(): RequestBody {
        return FormBody.Builder().build()
    }
}
