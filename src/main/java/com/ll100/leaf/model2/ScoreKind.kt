package com.ll100.leaf.model2

import com.ll100.leaf.utils.EnumFallbackDeserializer

enum class ScoreKind : EnumFallbackDeserializer<ScoreKind> {
    state, score;

    // Unknown values map to null instead of throwing
    override fun deserialize(jsonEnum: String): ScoreKind? = when (jsonEnum) {
        "state" -> state
        "score" -> score
        else -> null
    }
}
