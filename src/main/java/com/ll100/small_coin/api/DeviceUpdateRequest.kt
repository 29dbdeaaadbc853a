/*
 * PATCHes the current device's push token, pusher and topics to devices/my under the caller's
 * token, and parses the reply as a Device.
 */
package com.ll100.small_coin.api

import com.ll100.small_coin.model.Device
import okhttp3.Request

class DeviceUpdateRequest : JsonRequest<Device>(), TokenAuthorized {

    override lateinit var token: String

    fun setDeviceToken(value: String) = addParameter("pusher_device_token", value)

    fun setPusher(value: String) = addParameter("pusher", value)

    /**
     * Each topic adds its own topics[] parameter, so an empty list sends none.
     */
    fun setTopics(values: List<String>) {
        for (value in values)
            addParameter("topics[]", value)
    }

    fun requestMyDevice(token: String) {
        this.token = token
        url = "${ApiClient.baseUrl}/devices/my"
    }

    override fun buildRequest(): Request {
        val builder = buildRequestBuilder(url)
        builder.patch(buildRequestBody())
        return builder.build()
    }
}
