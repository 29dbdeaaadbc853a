/*
 * Holds a named media entry with optional content, URLs and unit id.
 */
package com.ll100.leaf.model

import com.ll100.leaf.model2.BaseModel

class MediaItem : BaseModel() {
    lateinit var name: String
    var content: String? = null
    var contentUrl: String? = null
    var audioUrl: String? = null
    var unitId: Long? = null
}
