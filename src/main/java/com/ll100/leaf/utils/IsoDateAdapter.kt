/*
 * A Gson adapter that maps java.util.Date to ISO-8601 strings through Joda-Time. It is registered
 * for Date in GsonHelper, so every model date uses this format.
 */
package com.ll100.leaf.utils

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type
import java.util.Date

import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat

class IsoDateAdapter : JsonSerializer<Date>, JsonDeserializer<Date> {
    @Throws(JsonParseException::class)
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): Date {
        // Joda parses the string with its ISO parser, and any offset in the text is applied. Text
        // it cannot parse makes DateTime.parse throw IllegalArgumentException.
        return DateTime.parse(json.asString).toDate()

    }

    override fun serialize(
        src: Date,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement {
        // Prints seconds precision with the zone offset, in the JVM default zone. Milliseconds are
        // dropped, so a date that is written and read back loses its sub-second part.
        val dateFormatter = ISODateTimeFormat.dateTimeNoMillis()
        return JsonPrimitive(dateFormatter.print(src.time))
    }

}
