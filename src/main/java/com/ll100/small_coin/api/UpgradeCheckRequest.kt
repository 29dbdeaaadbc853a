/*
 * POSTs an upgrade check under the caller's token and parses the reply as an AppReleasePack.
 */
package com.ll100.small_coin.api

import com.ll100.small_coin.model.AppReleasePack
import okhttp3.Request

class UpgradeCheckRequest: JsonRequest<AppReleasePack>(), TokenAuthorized {
    override lateinit var token: String

    /**
     * Returns this, so the configured request can go straight to fetch.
     */
    fun checkUpgrade(token: String): UpgradeCheckRequest {
        url = "${ApiClient.baseUrl}/upgrade_info/check"
        this.token = token
        return this
    }

    override fun buildRequest(): Request {
        val builder = buildRequestBuilder(url)
        builder.post(buildRequestBody())
        return builder.build()
    }

}
