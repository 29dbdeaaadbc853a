/*
 * Marks a request whose token ApiClient sends unchanged as the Authorization header.
 */
package com.ll100.small_coin.api

interface TokenAuthorized {

    val token: String
}
