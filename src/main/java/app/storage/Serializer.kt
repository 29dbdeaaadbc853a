/*
 * Converts values to and from strings for SharedPreferencesStorage.
 */
package app.storage

/**
 * Serializer for [SharedPreferencesStorage].
 */
interface Serializer<T> {
    fun serialize(value: T): String
    fun deserialize(text: String?): T?
}
