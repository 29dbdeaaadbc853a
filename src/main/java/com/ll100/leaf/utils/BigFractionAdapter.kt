/*
 * Gson adapter for commons-math BigFraction. It reads decimal text through FractionParser into an
 * exact fraction and writes it back as a decimal string rounded to 10 places, so values such as
 * 1/3 do not survive a round trip exactly.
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
import org.apache.commons.math3.fraction.BigFraction
import java.lang.reflect.Type
import java.math.BigDecimal

class BigFractionAdapter : JsonSerializer<BigFraction>, JsonDeserializer<BigFraction> {
    @Throws(JsonParseException::class)
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): BigFraction {
        return try {
            // BigDecimal parse errors surface as NumberFormatException and are rethrown as
            // JsonSyntaxException carrying the raw text.
            FractionParser.parse(json.asString)
        } catch (e: IllegalArgumentException) {
            throw JsonSyntaxException(json.asString, e)
        }
    }

    override fun serialize(src: BigFraction, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        // Rounds half-up at scale 10: 2/3 becomes "0.6666666667" and 1/2 becomes "0.5000000000".
        return JsonPrimitive(src.bigDecimalValue(10, BigDecimal.ROUND_HALF_UP).toString())
    }
}
