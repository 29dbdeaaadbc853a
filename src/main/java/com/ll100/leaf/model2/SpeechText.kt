/*
 * Courseware carrying HTML content, an optional media URL and a media type; isSpeechText and
 * typeName detect it.
 */
package com.ll100.leaf.model2

import com.ll100.leaf.model.MediaContent
import com.ll100.leaf.model.MediaType2

class SpeechText: Courseware(), MediaContent {
  override lateinit var contentHtml: String
  override var mediaUrl: String? = null
  lateinit var mediaType: MediaType2
}
