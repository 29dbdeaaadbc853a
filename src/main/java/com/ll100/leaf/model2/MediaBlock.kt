/*
 * Courseware carrying a media type, its HTML content and an optional media URL.
 */
package com.ll100.leaf.model2

import com.ll100.leaf.model.MediaType2

class MediaBlock : Courseware() {
    lateinit var mediaType: MediaType2
    lateinit var contentHtml: String
    var mediaUrl: String? = null
}
