package com.ll100.leaf.utils

import com.google.gson.JsonSyntaxException

import java.lang.reflect.Type

/**
 * Converts values to and from JSON for the given Type, so generic types keep their arguments.
 */
open class GsonConverter<T>(klass: Type) : c.l.c.e_2<T> {
    private val type = klass

    override fun a(obj: T): String {
        return GsonHelper.toJsonWithType(obj, type)
    }

    override fun b(value: String?): T? {
        if (value == null) return null
        try {
            return GsonHelper.fromJson2(value, type)
        } catch (e: JsonSyntaxException) {
            return null
        }
    }
}
