/*
 * Wraps a single token string on top of BaseModel.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class Token : BaseModel() {
  lateinit var token: String
}
