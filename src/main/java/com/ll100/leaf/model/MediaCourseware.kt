/*
 * Extends Courseware2 with an optional media URL, its media type and HTML content.
 */
package com.ll100.leaf.model

class MediaCourseware : Courseware2() {
    var mediaUrl: String? = null
    lateinit var mediaType: MediaType2
    lateinit var contentHtml: String
}
