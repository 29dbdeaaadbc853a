/*
 * Extends Courseware with text content, its HTML form, a media type and an optional media URL.
 */
package com.ll100.leaf.model2

import com.ll100.leaf.model.MediaType2

class CoursewareContent: Courseware() {
    lateinit var content: String
    lateinit var contentHtml: String
    lateinit var mediaType: MediaType2
    var mediaUrl: String? = null
}
