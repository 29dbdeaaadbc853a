/*
 * Open exception extending LeafException that carries only a message.
 */
package com.ll100.leaf.client

open class AccountInvalidException(detailMessage: String) : LeafException(detailMessage)
