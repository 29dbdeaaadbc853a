/*
 * Carries a new password, which must be assigned before it is read.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class PasswordUpdate : BaseModel() {
    lateinit var password: String
}
