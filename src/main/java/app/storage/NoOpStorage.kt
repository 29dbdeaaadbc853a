package app.storage

import java.util.LinkedList

/**
 * When you want the storage to do nothing or for testing.
 */
class NoOpStorage : Storage {
    /**
     * A fresh empty list each call, so callers always see no keys.
     */
    override fun keys(): Iterable<String> = LinkedList()

    override fun <T> preference(key: String, transformer: Serializer<T>): Preference<T> {
        return Storage.StorageHelpers.preference(this, key, transformer)
    }

    /**
     * The block is dropped without running, so its side effects never happen.
     */
    override fun runTransaction(block: () -> Unit) {
        // no op
    }

    override fun <T> put(key: String, o: T, transformer: Serializer<T>) {
        // no op
    }

    /**
     * Every read misses, so Preference.get and pop always return null.
     */
    override fun <T> fetch(key: String, transformer: Serializer<T>): T? = null

    override fun remove(key: String) {
        // no op
    }

    override fun clear() {
        // no op
    }
}
