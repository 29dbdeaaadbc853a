/*
 * Client-request exception whose errors and headers are lateinit; the one-argument constructor
 * sets neither, and reading an unset one throws.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model2.ErrorCollector
import java.util.HashMap

open class ClientRequestException(detailMessage: String): LeafException(detailMessage) {

    lateinit var errors: ErrorCollector
    lateinit var headers: HashMap<String, String>

    constructor(detailMessage: String, headers: HashMap<String, String>): this(detailMessage) {
        this.headers = headers
    }

}
