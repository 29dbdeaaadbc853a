/*
 * Thrown for HTTP 401, and for a 400 whose JSON error is invalid_grant.
 */
package com.ll100.leaf.client

class ClientUnauthorizedException(detailMessage: String) : ClientRequestException(detailMessage)
