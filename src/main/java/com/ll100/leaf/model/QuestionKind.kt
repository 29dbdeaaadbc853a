/*
 * Question kinds. deserialize maps exactly "normal" or "cloze" to their constants and returns null
 * for any other string.
 */
package com.ll100.leaf.model

import com.ll100.leaf.utils.EnumFallbackDeserializer

enum class QuestionKind : EnumFallbackDeserializer<QuestionKind> {
    normal,

    cloze;

    override fun deserialize(jsonEnum: String): QuestionKind? {
        return when (jsonEnum) {
            "normal", "cloze" -> QuestionKind.valueOf(jsonEnum)
            else -> null
        }
    }
}
