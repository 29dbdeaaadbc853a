/*
 * Converts java.util.Date to and from JSON strings using Joda-Time ISO-8601 formats. Serialization
 * writes a single string primitive, and deserialization reads one back into a Date.
 */
package com.ll100.small_coin.json

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.util.Date
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat

class DateTypeAdapter : JsonSerializer<Date>, JsonDeserializer<Date> {
    override fun serialize(src: Date, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        val fmt = ISODateTimeFormat.dateTimeNoMillis()
        // The formatter prints in the default time zone with its offset and drops milliseconds, so
        // 12:00:00.500 round-trips as 12:00:00.
        return JsonPrimitive(fmt.print(src.time))
    }

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Date {
        // Parsing accepts ISO date-times with or without milliseconds and offset; a non-string
        // element fails in asString.
        return DateTime.parse(json.asString).toDate()
    }
}
