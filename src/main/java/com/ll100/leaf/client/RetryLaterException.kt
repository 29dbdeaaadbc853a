/*
 * Unchecked exception outside the LeafException hierarchy.
 */
package com.ll100.leaf.client

class RetryLaterException(detailMessage: String) : RuntimeException(detailMessage)
