/*
 * Stores each value as a string in SharedPreferences: put serializes through the Serializer and
 * writes with putString, and fetch reads the string back and deserializes it. Every write opens
 * its own editor and commits it synchronously.
 */
package app.storage

import android.content.SharedPreferences

/**
 * Storage backed by [SharedPreferences]
 */
class SharedPreferencesStorage(private val sharedPreferences: SharedPreferences) : Storage {
    override fun keys(): Iterable<String> = sharedPreferences.all.keys

    override fun <T> preference(key: String, transformer: Serializer<T>): Preference<T> {
        return Storage.StorageHelpers.preference(this, key, transformer)
    }

    override fun runTransaction(block: () -> Unit) {
        return Storage.StorageHelpers.runTransaction(this, block)
    }

    override fun <T> put(key: String, o: T, transformer: Serializer<T>) {
        putString(key, transformer.serialize(o))
    }

    override fun <T> fetch(key: String, transformer: Serializer<T>): T? {
        // A missing key makes getString return null, which is handed to deserialize, so the
        // serializer decides what absence yields.
        return transformer.deserialize(getString(key))
    }

    override fun clear() {
        sharedPreferences.edit().apply {
            clear()
            // commit writes to storage before returning, unlike apply.
            commit()
        }
    }

    fun getString(key: String): String? {
        return sharedPreferences.getString(key, null)
    }

    fun putString(key: String, string: String?) {
        sharedPreferences.edit().apply {
            putString(key, string)
            commit()
        }
    }

    override fun remove(key: String) {
        sharedPreferences.edit().run {
            remove(key)
            commit()
        }
    }
}
