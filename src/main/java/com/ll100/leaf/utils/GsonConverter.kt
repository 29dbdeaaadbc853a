/*
 * Implements the storage Serializer contract on top of GsonHelper, so values are stored with the
 * same JSON settings used everywhere else. The Type kept at construction is used for both
 * directions, which keeps generic types intact.
 */
package com.ll100.leaf.utils

import com.google.gson.JsonSyntaxException

import java.lang.reflect.Type

open class GsonConverter<T>(klass: Type) : app.storage.Serializer<T> {
    private val type = klass

    /**
     * Lets callers pass a plain Class; it widens to Type and uses the primary constructor.
     */
    constructor(klass: Class<T>) : this(klass as Type)

    override fun serialize(obj: T): String {
        return GsonHelper.toJsonWithType(obj, type)
    }

    override fun deserialize(value: String?): T? {
        // A null input and malformed JSON both give null. Any exception other than
        // JsonSyntaxException still propagates to the caller.
        if (value == null) return null
        try {
            return GsonHelper.fromJson2(value, type)
        } catch (e: JsonSyntaxException) {
            return null
        }
    }
}
