/*
 * Subject model with language checks by code, a conversion to the older Subject type and a cache
 * key built from id.
 */
package com.ll100.leaf.model2

import com.ll100.leaf.model.Subject as SubjectV3

class Subject: BaseModel() {
  lateinit var code: String
  lateinit var name: String
  lateinit var ticketCode: String
  var description: String? = null
  var coverUrl: String? = null

  fun isChinese(): Boolean {
    return code == "chinese"
  }

  fun isEnglish(): Boolean {
    return code == "english"
  }

  fun toV3(): SubjectV3 {
    val result = SubjectV3()
    result.code = this.code
    result.name = this.name
    // Online is set true unconditionally; coverUrl is carried over as posterUrl.
    result.online = true
    result.posterUrl = this.coverUrl
    result.description = this.description

    return result
  }

  fun toCacheKey(): String {
    return "SUBJECT-$id"
  }
}
