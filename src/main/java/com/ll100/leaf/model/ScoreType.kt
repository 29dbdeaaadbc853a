/*
 * Scoring standards, each returning its own display label; rank and shanghai_rank return the same
 * label. deserialize() matches names exactly and case-sensitively, so "Percent" gives null.
 */
package com.ll100.leaf.model

import com.ll100.leaf.utils.EnumFallbackDeserializer

enum class ScoreType: EnumFallbackDeserializer<ScoreType> {
    percent {
        override fun label(): String {
            return "正确率"
        }
    },
    rank {
        override fun label(): String {
            return "等级"
        }
    },
    shanghai_rank {
        override fun label(): String {
            return "等级"
        }
    };

    abstract fun label(): String

    // Unknown values map to null instead of throwing
    override fun deserialize(jsonEnum: String): ScoreType? {
        // valueOf is reached only for the three listed names, so it cannot throw
        // IllegalArgumentException here.
        return when (jsonEnum) {
            "percent", "rank", "shanghai_rank" -> ScoreType.valueOf(jsonEnum)
            else -> null
        }
    }
}
