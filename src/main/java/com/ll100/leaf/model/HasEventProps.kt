/*
 * Makes a type Serializable and exposes a read-only map of event properties whose values may be
 * null.
 */
package com.ll100.leaf.model

import java.io.Serializable

interface HasEventProps : Serializable {
    val eventProps: Map<String, Any?>
}
