/*
 * Holds a textbook's lookup key, name, description, cover URL, tags and optional teacher and
 * student grouping values.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class Textbook : BaseModel() {

  lateinit var lookupBy: String
  lateinit var name: String
  lateinit var description: String
  lateinit var coverUrl: String

  /**
   * Defaults to an empty list; the four lateinit strings have no default and must be set before
   * use.
   */
  var tagList: List<String> = mutableListOf()

  var teacherGrouping: String? = null
  var studentGrouping: String? = null
}
