/*
 * Has the same media fields as MediaBlock, exposed through MediaContent; eventProps returns a new
 * empty map on every call.
 */
package com.ll100.leaf.model

class MediaBlockWithEvents : Courseware2(), MediaContent {

  lateinit var mediaType: MediaType2
  override var mediaUrl: String? = null
  override lateinit var contentHtml: String

  fun eventProps(): Map<String, Any> {
    return hashMapOf()
  }
}
