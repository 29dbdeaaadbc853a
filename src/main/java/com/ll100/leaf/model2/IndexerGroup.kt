/*
 * Holds indexers so one indexAll call files an item into each; indexes created later miss earlier
 * items.
 */
package com.ll100.leaf.model2

class IndexerGroup<T : Any> {
  private val indexers = mutableListOf<Indexer<*, T>>()

  fun indexAll(o: T) {
    for (indexer in indexers) {
      indexer.add(o)
    }
  }

  fun <K> createIndex(action: (T) -> K): Indexer<K, T> {
    val indexer = Indexer(action = action)
    indexers.add(indexer)

    return indexer
  }
}
