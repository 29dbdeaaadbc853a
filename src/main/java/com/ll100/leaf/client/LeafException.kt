/*
 * Common base of AccountInvalidException and ClientRequestException, carrying only a message.
 */
package com.ll100.leaf.client

open class LeafException(detailMessage: String) : Exception(detailMessage)
