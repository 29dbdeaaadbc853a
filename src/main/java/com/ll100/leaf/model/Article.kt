/*
 * Holds an article's title, slug, HTML body, optional summary and revision number.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class Article: BaseModel() {
  lateinit var title: String
  lateinit var slug: String
  lateinit var contentHtml: String
  var summary: String? = null
  var revision: Int = 0
}
