/*
 * Holds a device token, an optional pusher and topics, and formats the token as a Bearer
 * authorization header.
 */
package com.ll100.small_coin.model

import java.io.Serializable

class Device : Mappable, Serializable {
    lateinit var token: String
    var pusher: String? = null
    var topics: List<String> = arrayListOf()

    fun httpAuthorizationHeader(): String {
        // Reading token before it is set throws UninitializedPropertyAccessException.
        return "Bearer $token"
    }
}
