/*
 * Marks a request that ApiClient authorizes with an HTTP Basic header.
 */
package com.ll100.small_coin.api

interface ClientCredentials {

    val clientId: String

    val clientSecret: String
}
