/*
 * Holds a province's name, code, province name and numeric province id, which defaults to zero.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class Province: BaseModel() {
  lateinit var name: String
  lateinit var code: String
  lateinit var provinceName: String
  var provinceId: Long = 0
}
