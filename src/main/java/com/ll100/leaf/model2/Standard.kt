/*
 * Scoring standards, each mapped by toV3 to the ScoreType of the same name; deserialize accepts
 * the three exact JSON strings.
 */
package com.ll100.leaf.model2

import com.ll100.leaf.model.ScoreType
import com.ll100.leaf.utils.EnumFallbackDeserializer

enum class Standard: EnumFallbackDeserializer<Standard> {
  percent {
    override fun toV3(): ScoreType {
      return ScoreType.percent
    }
  },
  rank {
    override fun toV3(): ScoreType {
      return ScoreType.rank
    }
  },
  shanghai_rank {
    override fun toV3(): ScoreType {
      return ScoreType.shanghai_rank
    }
  };

  abstract fun toV3(): ScoreType

  override fun deserialize(jsonEnum: String): Standard? {
    when(jsonEnum) {
      "rank" -> return valueOf("rank")
      "percent" -> return valueOf("percent")
      "shanghai_rank" -> return valueOf("shanghai_rank")
    }

    // Unknown or differently cased strings fall through here and yield null.
    return null
  }
}
