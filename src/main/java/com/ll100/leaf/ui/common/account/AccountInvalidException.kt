/*
 * Open LeafException subtype that carries only a detail message.
 */
package com.ll100.leaf.ui.common.account

import com.ll100.leaf.client.LeafException

open class AccountInvalidException(detailMessage: String) : LeafException(detailMessage) {
}
