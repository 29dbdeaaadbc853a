/*
 * Keeps values as raw objects in a HashMap and never calls the serializer, so the transformer
 * arguments only fix the type; a null put deletes the key.
 */
package app.storage

/**
 * a simple hash backed [Storage]
 */
class MemoryStorage(private val map: HashMap<String, Any?> = hashMapOf()) : Storage {
    override fun <T> preference(key: String, transformer: Serializer<T>): Preference<T> {
        return Storage.StorageHelpers.preference(this, key, transformer)
    }
    override fun runTransaction(block: () -> Unit) {
        return Storage.StorageHelpers.runTransaction(this, block)
    }

    override fun keys(): Iterable<String> {
        return map.keys
    }

    override fun <T> put(key: String, o: T, transformer: Serializer<T>) {
        // Storing null removes the entry, so put(key, null) acts like remove(key).
        if (o == null) {
            map.remove(key)
        } else {
            map[key] = o
        }
    }

    /**
     * The cast is unchecked, so a type mismatch surfaces where the caller uses the value.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T> fetch(key: String, transformer: Serializer<T>): T {
        return (map[key]) as T
    }

    override fun clear() {
        map.clear()
    }

    override fun remove(key: String) {
        map.remove(key)
    }
}
