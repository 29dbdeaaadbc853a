/*
 * Validation failure whose message is the collector's first error, with both errors and headers
 * set.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model2.ErrorCollector
import java.util.HashMap

class ClientRequestInvalidException(errors: ErrorCollector, headers: HashMap<String, String>) :
        ClientRequestException(errors.firstErrorMessage()) {

    init {
        this.headers = headers
        this.errors = errors
    }

}
