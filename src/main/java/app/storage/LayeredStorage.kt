package app.storage

/**
 * A layered storage has a [Storage] which would normally be used and an in-memory cache that is
 * used to keep local copies otherwise stores everything together.
 */
class LayeredStorage(private val storage: Storage) : Storage {
    override fun <T> preference(key: String, transformer: Serializer<T>): Preference<T> {
        return Storage.StorageHelpers.preference(this, key, transformer)
    }

    override fun runTransaction(block: () -> Unit) {
        return Storage.StorageHelpers.runTransaction(this, block)
    }

    /**
     * Holds live objects, so repeat reads skip the backing transformer.
     */
    private val cache = MemoryStorage()
    override fun keys(): Iterable<String> {
        return storage.keys()
    }

    /**
     * The cache is written first; if the backing put throws, the cache keeps the new value.
     */
    override fun <T> put(key: String, o: T, transformer: Serializer<T>) {
        cache.put(key, o, transformer)
        storage.put(key, o, transformer)
    }

    override fun <T> fetch(key: String, transformer: Serializer<T>): T? {
        // A null from the cache falls through to the backing store on every read, so absent keys
        // are never cached.
        return cache.fetch(key, transformer) ?: storage.fetch(key, transformer)?.also {
            cache.put(key, it, transformer)
        }
    }

    override fun remove(key: String) {
        storage.remove(key)
        cache.remove(key)
    }

    override fun clear() {
        // Removes key by key so wrappers such as PrefixedStorage limit what is dropped.
        for (key in keys().toList()) {
            storage.remove(key)
        }
        cache.clear()
    }
}
