/*
 * Wraps a single URL string on top of BaseModel.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class Resource : BaseModel() {
  lateinit var url: String
}
