package app.storage

/**
 * A [Preference] can be made by a [Storage] implementation that has been well typed.
 */
class Preference<T> internal constructor(
    private val key: String,
    private val storage: Storage,
    private val transformer: Serializer<T>
) {
    /**
     * Gets the value stored for this preference's key.
     */
    fun get(): T? = storage.fetch(key, transformer)

    /**
     * Gets and removes the value stored for this preference's key.
     */
    fun pop(): T? = get().also {
        // The value is read before the key is removed, so pop returns what was stored.
        storage.remove(key)
    }

    /**
     * Puts a value for the given key.
     */
    fun set(t: T) = storage.put(key, t, transformer)
}
