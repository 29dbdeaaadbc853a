/*
 * Converts enums to and from JSON strings. When reading, it checks an alias map first and then
 * either a fallback lookup or default Gson enum parsing. When writing, it emits the value's
 * toString().
 */
package com.ll100.leaf.utils

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type
import java.util.HashMap

public class GsonEnumAdapter<E : Enum<E>>(
    private val fallbackDeserializer: EnumFallbackDeserializer<out E>? = null,
    private val gsonEnumMap: HashMap<String, E> = HashMap()
) : JsonSerializer<E>, JsonDeserializer<E> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): E {
        // The alias map is checked first, so an entry such as "text" decides the result before any
        // fallback.
        if (!gsonEnumMap.isEmpty()) {
            val result = gsonEnumMap[json.asString]
            if (result != null) return result
        }
        if (fallbackDeserializer != null) {
            // If the fallback finds no match, it is asked again using its own toString(). The !!
            // throws NullPointerException when that second lookup also returns null.
            return fallbackDeserializer.deserialize(json.asString) ?: fallbackDeserializer.deserialize(fallbackDeserializer.toString())!!
        } else {
            // A fresh Gson with no registrations is used here, so this adapter and its aliases
            // play no part in this path.
            return Gson().fromJson(json.asString, typeOfT)
        }

    }

    override fun serialize(src: E?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        // For enums, toString() is the constant name unless the enum overrides it.
        return JsonPrimitive(src.toString())
    }
}
