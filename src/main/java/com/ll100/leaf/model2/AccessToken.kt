/*
 * Holds an access token string, null until it is assigned.
 */
package com.ll100.leaf.model2

class AccessToken : BaseModel() {
    var token: String? = null
}
