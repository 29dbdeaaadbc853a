/*
 * Error reply model with one optional reason, which is null when absent.
 */
package com.ll100.leaf.model2

/**
 * Body of a 503 reply; reason is the server's message, when it sends one.
 */
class ServerErrorBody : BaseModel() {
    var reason: String? = null
}
