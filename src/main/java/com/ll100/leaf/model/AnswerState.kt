/*
 * Lists the grading states an answer can be in, and lets JSON deserialization turn an unrecognised
 * state name into null instead of an error.
 */
package com.ll100.leaf.model

import com.ll100.leaf.utils.EnumFallbackDeserializer

enum class AnswerState : EnumFallbackDeserializer<AnswerState> {
  pending,
  wrong,
  correct,
  processed,
  draft,
  unfilled;

  // Unknown values map to null instead of failing.
  override fun deserialize(jsonEnum: String) : AnswerState? {
    if (listOf("pending", "wrong", "correct", "processed", "draft", "unfilled").contains(jsonEnum)) {
      return valueOf(jsonEnum)
    } else {
      return null
    }
  }
}
