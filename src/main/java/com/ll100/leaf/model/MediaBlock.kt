/*
 * Courseware item with a media type, an optional media URL and HTML content.
 */
package com.ll100.leaf.model

class MediaBlock : Courseware2() {
  lateinit var mediaType: MediaType2
  var mediaUrl: String? = null
  lateinit var contentHtml: String
}
