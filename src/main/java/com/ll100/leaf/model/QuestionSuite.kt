/*
 * Question group with a kind, optional media URL and duration, a hide flag and formatted content
 * nodes.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class QuestionSuite : BaseModel() {
  lateinit var mediaType: MediaType2
  lateinit var type: QuestionKind
  var mediaUrl: String? = null
  var mediaDuration: Float? = null
  var hide: Boolean = false
  var formattedContent: List<ContentNode> = arrayListOf()
}
