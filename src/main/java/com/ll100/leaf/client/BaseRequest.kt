/*
 * Gathers the parts of an HTTP request in mutable lists and maps: an endpoint template, its
 * interpolation values, query parameters, headers, form fields and file parts. buildRequest turns
 * them into an OkHttp request, as ClazzesGetRequest and ForgetPasswordResetRequest do by calling
 * buildRequestBuilder for the URL and headers and buildRequestBody for the body. Nothing is read
 * until that build step, so the add calls may come in any order, but endpoint must be set first.
 */
package com.ll100.leaf.client

import android.webkit.MimeTypeMap
import com.damnhandy.uri.template.UriTemplate
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat
import java.io.File
import java.util.HashMap
import java.util.LinkedList

@Suppress("CanBeParameter")
abstract class BaseRequest {
    /**
     * Path or full URL that may hold {name} template variables; it is lateinit, so building before
     * it is set throws UninitializedPropertyAccessException.
     */
    lateinit var endpoint: String
    val interpolations: MutableMap<String, Any> = HashMap()
    /**
     * These are lists rather than maps, so repeated names are kept and sent in insertion order.
     */
    private val queryParams: MutableList<Pair<String, String>> = LinkedList()
    private val headers: MutableList<Pair<String, String>> = LinkedList()
    private val formFields: MutableList<Pair<String, String>> = LinkedList()
    private val multipartParts: MutableList<Pair<String, Pair<String, RequestBody>>> = LinkedList()
    val extras: MutableMap<String, Any> = HashMap()

    /**
     * Every request starts with Accept: application/json, and setHeader replaces that pair rather
     * than adding a second one.
     */
    init {
        headers.add(Pair("Accept", "application/json"))
    }

    private fun buildFormBody(): FormBody {
        val formBodyBuilder = FormBody.Builder()
        for (field in formFields) {
            val (key, value) = field
            formBodyBuilder.add(key, value)
        }
        return formBodyBuilder.build()
    }

    private fun buildMultipartBodyBuilder(): MultipartBody.Builder {
        val multipartBodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
        for (field in formFields) {
            val (key, value) = field
            multipartBodyBuilder.addFormDataPart(key, value)
        }
        for (part in multipartParts) {
            val (name, filenameAndData) = part
            val (filename, requestBody) = filenameAndData
            multipartBodyBuilder.addFormDataPart(name, filename, requestBody)
        }
        return multipartBodyBuilder
    }

    /**
     * Expands the template only when a brace is present, and prefixes baseUrl unless the result
     * already has a scheme; for example, base B with /v2/forget_passwords/{token} and token abc
     * gives B/v2/forget_passwords/abc.
     */
    private fun resolveUrl(baseUrl: String): String {
        var resolved = endpoint
        if (resolved.contains("{")) {
            resolved = UriTemplate.fromTemplate(resolved).set(interpolations).expand()
        }
        if (!resolved.contains("://")) {
            resolved = baseUrl + resolved
        }
        return resolved
    }

    /**
     * The body is form-encoded while no file part exists; adding one file part switches it to
     * multipart, which still carries every form field.
     */
    protected fun buildRequestBody(): RequestBody =
        if (multipartParts.isEmpty()) {
            buildFormBody()
        } else {
            this.buildMultipartBodyBuilder().build()
        }

    // The path setter that requests call as setEndpoint("/x"); the JVM name keeps it apart from
    // the property setter.
    @JvmName("assignEndpoint")
    fun setEndpoint(path: String) { endpoint = path }

    protected fun buildRequestBuilder2(baseUrl: String) = buildRequestBuilder(baseUrl)

    /**
     * Resolves the URL, then appends the query parameters in order (OkHttp percent-encodes them)
     * and then every collected header; the caller picks the method and the body.
     */
    protected fun buildRequestBuilder(baseUrl: String): Request.Builder {
        val httpUrlBuilder = HttpUrl.parse(resolveUrl(baseUrl))?.newBuilder()
        for (queryParam in queryParams) {
            val (encodedName, value) = queryParam
            httpUrlBuilder?.addQueryParameter(encodedName, value)
        }

        val requestBuilder = Request.Builder().url(httpUrlBuilder?.build().toString())
        if (headers.isNotEmpty()) {
            for (header in headers) {
                val (key, value) = header
                requestBuilder.addHeader(key, value)
            }
        }
        return requestBuilder
    }

    /**
     * Sends true as 1 and false as 0; a null value throws NullPointerException.
     */
    protected fun addBooleanQuery(name: String, value: Boolean?) {
        if (value == null) throw NullPointerException()
        if (value) addQuery(name, "1") else addQuery(name, "0")
    }

    protected fun addIntQuery(name: String, value: Int?) {
        addQuery(name, value.toString())
    }

    protected fun addLongQuery(name: String, value: Long?) {
        addQuery(name, value?.let { it.toString() })
    }

    /**
     * Null becomes an empty string, so the parameter is still sent, as name=.
     */
    protected fun addQuery(name: String, value: String?) {
        queryParams.add(Pair(name, if (value == null) "" else value))
    }

    fun addBooleanField(name: String, value: Boolean?) {
        if (value == null) throw NullPointerException()
        if (value) addField(name, "1") else addField(name, "0")
    }

    /**
     * ISODateTimeFormat.dateTime prints full ISO 8601 with milliseconds and the zone offset.
     */
    fun addDateTimeField(name: String, dateTime: DateTime) {
        addField(name, ISODateTimeFormat.dateTime().print(dateTime))
    }

    fun addDoubleField(name: String, value: Double?) {
        addField(name, value.toString())
    }

    /**
     * The attached filename is basename plus the lowercased extension of file, so basename avatar
     * with photo.JPG gives avatar.jpg; it throws NullPointerException when Android knows no MIME
     * type for that extension.
     */
    fun addFilePart(name: String, basename: String, file: File) {
        val extension = MimeTypeMap.getFileExtensionFromUrl(file.absolutePath).toLowerCase()
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        if (type == null) throw NullPointerException()
        multipartParts.add(Pair(name, Pair("$basename.$extension", RequestBody.create(MediaType.parse(type), file))))
    }

    fun addIntField(name: String, value: Int?) {
        addField(name, value.toString())
    }

    fun addLongField(name: String, value: Long?) {
        addField(name, value.toString())
    }

    fun addField(name: String, value: String?) {
        formFields.add(Pair(name, if (value == null) "" else value))
    }

    /**
     * Keys are lowercased so callers can look headers up case-insensitively, and each name keeps
     * the single value that OkHttp's headers[key] returns, which is the last one.
     */
    protected fun parseHeaders(headers: Headers): HashMap<String, String> {
        val map = hashMapOf<String, String>()
        for (key in headers.names())
            map[key.toLowerCase()] = headers[key].orEmpty()

        return map
    }

    /**
     * Names match case-sensitively: a pair with exactly the same name is replaced in place,
     * otherwise a new pair is appended.
     */
    fun setHeader(name: String, value: String?) {
        val index = headers.indexOfFirst { name == it.first }
        if (index != -1) {
            headers[index] = Pair(name, if (value == null) "" else value)
        } else {
            headers.add(Pair(name, if (value == null) "" else value))
        }
    }

    abstract fun buildRequest(baseUrl: String): Request

    companion object {
        /**
         * HTTP 422, which ParsedRequest turns into ClientRequestInvalidException.
         */
        val unprocessableCode = 422
    }
}
