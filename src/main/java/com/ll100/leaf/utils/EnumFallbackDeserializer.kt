/*
 * A string-to-enum lookup that returns null when nothing matches; GsonEnumAdapter uses it as its
 * fallback.
 */
package com.ll100.leaf.utils

public interface EnumFallbackDeserializer<E> {
    public fun deserialize(value: String): E?
}
