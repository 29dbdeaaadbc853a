package com.ll100.leaf.model

import java.util.HashMap

class SpeechText : Courseware2(), MediaContent {
    override var mediaUrl: String? = null
    override lateinit var contentHtml: String
    lateinit var mediaType: MediaType2

    // Always a fresh, empty map; separate from the inherited eventProps property
    fun eventProps(): MutableMap<String, Any> {
        val eventProps = HashMap<String, Any>()
        return eventProps
    }
}
