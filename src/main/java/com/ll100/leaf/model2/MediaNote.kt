/*
 * Holds a note at a media position with optional text and timing.
 */
package com.ll100.leaf.model2

class MediaNote : BaseModel() {
    lateinit var position: String
    var content: String? = null
    var time: Double? = null
    var duration: Double? = null
}
