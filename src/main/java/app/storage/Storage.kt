package app.storage

/**
 * Storage implementations will all have very various APIs often they aren't as helpful as could be
 * can provide reflections and an API for stronger typed interfaces like [Preference].
 */
interface Storage {

    /**
     * Gets the set of all the keys
     */
    fun keys(): Iterable<String>

    /**
     * Puts the value for the given key using the given transformer
     */
    fun <T> put(key: String, o: T, transformer: Serializer<T>)

    /**
     * Fetches the value for the given key using the given transformer
     */
    fun <T> fetch(key: String, transformer: Serializer<T>): T?

    /**
     * Removes the values stored.
     */
    fun clear()

    /**
     * Runs the operations of the given lambda.
     */
    fun runTransaction(block: () -> Unit)

    /**
     * Delete the given key
     */
    fun remove(key: String)
    /**
     * Gets a [Preference] to edit values typed.
     */
    fun <T> preference(key: String, transformer: Serializer<T>): Preference<T>

    /**
     * Shared bodies for the interface members each implementation forwards to.
     */
    object StorageHelpers {
        fun <T> preference(storage: Storage, key: String, transformer: Serializer<T>): Preference<T> {
            return Preference(key, storage, transformer)
        }
        // Runs the block directly, with no batching or rollback if it throws.
        fun runTransaction(storage: Storage, block: () -> Unit) {
            block()
        }
    }

}
