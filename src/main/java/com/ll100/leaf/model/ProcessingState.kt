/*
 * Processing states for a job, read from JSON by exact lowercase name.
 */
package com.ll100.leaf.model

import com.ll100.leaf.utils.EnumFallbackDeserializer

enum class ProcessingState: EnumFallbackDeserializer<ProcessingState> {
  creating,
  created,
  processing,
  processed;

  // Unknown values map to null
  override fun deserialize(jsonEnum: String): ProcessingState? {
    // valueOf is reached only for names listed here, so it cannot throw; a new constant must also
    // be added to this list.
    return when (jsonEnum) {
      "creating", "created", "processing", "processed" -> ProcessingState.valueOf(jsonEnum)
      else -> null
    }
  }
}
