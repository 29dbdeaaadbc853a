/*
 * Courseware that meets the MediaContent contract with a nullable URL and required HTML, plus a
 * media type.
 */
package com.ll100.leaf.model2

import com.ll100.leaf.model.MediaContent
import com.ll100.leaf.model.MediaType2

class MediaItem: Courseware(), MediaContent {
    override var mediaUrl: String? = null
    /**
     * Being lateinit, this must be set before it is first read.
     */
    override lateinit var contentHtml: String

    lateinit var mediaType: MediaType2
}
