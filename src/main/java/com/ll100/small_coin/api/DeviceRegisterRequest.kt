/*
 * Registers a device by POSTing its app, brand, model, OS and uid values as query parameters. The
 * request is authorized with client credentials, and the reply is parsed as a Device.
 */
package com.ll100.small_coin.api

import com.ll100.small_coin.model.Device
import okhttp3.Request

class DeviceRegisterRequest : JsonRequest<Device>(), ClientCredentials {

    override lateinit var clientId: String
    override lateinit var clientSecret: String

    fun setAppRevision(value: String) = addParameter("app_revision", value)

    fun setAppVersion(value: String) = addParameter("app_version", value)

    fun setBrand(value: String?) = addParameter("brand", value)

    fun setModel(value: String?) = addParameter("model", value)

    fun setOs() = addParameter("os", "Android")

    fun setOsVersion(value: String?) = addParameter("os_version", value)

    fun setUid(value: String) = addParameter("uid", value)

    /**
     * Must run before fetch: it sets the URL and both credentials, and reading these lateinit
     * properties while they are unset throws.
     */
    fun register(clientId: String, clientSecret: String) {
        url = "${ApiClient.baseUrl}/devices/register"
        this.clientId = clientId
        this.clientSecret = clientSecret
    }

    override fun buildRequest(): Request {
        val builder = buildRequestBuilder(url)
        builder.post(buildRequestBody())
        return builder.build()
    }
}
