/*
 * Media kinds read from JSON; deserialize accepts only the exact lowercase names, so a differently
 * cased value such as "Audio" yields null.
 */
package com.ll100.leaf.model

import com.ll100.leaf.utils.EnumFallbackDeserializer

enum class MediaType2: EnumFallbackDeserializer<MediaType2> {
  audio,
  video,
  none;

  // Unknown values map to null
  override fun deserialize(jsonEnum: String): MediaType2? {
    return when (jsonEnum) {
      "none", "audio", "video" -> MediaType2.valueOf(jsonEnum)
      else -> null
    }
  }
}
