/*
 * Video entry with a position, a poster image URL and a video URL, each of which must be set
 * before it is read.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class VideoMedia:BaseModel() {
    lateinit var position: String
    lateinit var posterUrl: String
    lateinit var url: String
}
