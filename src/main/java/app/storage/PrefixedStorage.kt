package app.storage

/**
 * A [Storage] that prepends a prefix to every key of the wrapped storage.
 */
class PrefixedStorage(private val storage: Storage, private val prefix: String = "") : Storage {
    override fun <T> preference(key: String, transformer: Serializer<T>): Preference<T> {
        return Storage.StorageHelpers.preference(this, key, transformer)
    }

    override fun runTransaction(block: () -> Unit) {
        return Storage.StorageHelpers.runTransaction(this, block)
    }

    override fun keys(): Iterable<String> {
        // With prefix "a." the stored key "a.x" is listed as "x"; keys without the prefix are
        // hidden.
        return storage.keys().filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }
    }

    override fun <T> put(key: String, o: T, transformer: Serializer<T>) {
        // Keys are concatenated without a separator, so prefix "a" and key "b" map to "ab".
        storage.put(prefix + key, o, transformer)
    }

    override fun <T> fetch(key: String, transformer: Serializer<T>): T? {
        return storage.fetch(prefix + key, transformer)
    }

    override fun clear() {
        // Clears only the keys under this prefix; with no prefix the whole wrapped storage is cleared.
        if (prefix.isEmpty()) storage.clear() else keys().forEach { remove(it) }
    }

    override fun remove(key: String) {
        storage.remove(prefix + key)
    }
}
