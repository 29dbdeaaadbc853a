/*
 * Gson adapter that reads a BigDecimal from a JSON value's text and writes it back as a JSON
 * string, keeping the exact digits and scale instead of passing through a double.
 */
package com.ll100.leaf.utils

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.JsonSyntaxException
import java.lang.reflect.Type
import java.math.BigDecimal

class BigDecimalAdapter : JsonSerializer<BigDecimal>, JsonDeserializer<BigDecimal> {
    @Throws(JsonParseException::class)
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): BigDecimal {
        return try {
            // asString accepts both JSON numbers and strings, so 1.50 and "1.50" both give scale
            // 2; malformed text throws NumberFormatException, a subtype of
            // IllegalArgumentException.
            BigDecimal(json.asString)
        } catch (e: IllegalArgumentException) {
            throw JsonSyntaxException(json.asString, e)
        }
    }

    override fun serialize(src: BigDecimal, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        return JsonPrimitive(src.toString())
    }
}
