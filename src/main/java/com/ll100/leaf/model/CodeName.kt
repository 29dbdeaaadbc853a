/*
 * Holds a code and its name; reading either before it is assigned throws.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class CodeName : BaseModel() {
    lateinit var code: String
    lateinit var name: String
}
