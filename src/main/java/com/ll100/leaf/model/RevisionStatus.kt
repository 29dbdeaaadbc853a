/*
 * Revision states. deserialize returns the constant only for an exact "pending" or "revised" and
 * null otherwise, including other letter cases.
 */
package com.ll100.leaf.model

import com.ll100.leaf.utils.EnumFallbackDeserializer

enum class RevisionStatus : EnumFallbackDeserializer<RevisionStatus> {
    pending,

    revised;

    override fun deserialize(jsonEnum: String): RevisionStatus? {
        return when (jsonEnum) {
            "pending", "revised" -> RevisionStatus.valueOf(jsonEnum)
            else -> null
        }
    }
}
