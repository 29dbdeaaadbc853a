/*
 * Carries a session token that must be assigned before it is read.
 */
package com.ll100.leaf.model2

class Session : BaseModel() {
    lateinit var token: String
}
