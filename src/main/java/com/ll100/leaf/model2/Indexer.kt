/*
 * Groups items by the key the function computes; getLast gives the newest match or null, getAll an
 * empty unstored list.
 */
package com.ll100.leaf.model2

class Indexer<K, T : Any>(private val action: (T) -> K) {
  private val index: MutableMap<K, MutableList<T>> = hashMapOf()

  fun getLast(o: K) = index[o]?.last()

  fun getAll(o: K) = index[o] ?: mutableListOf()

  fun add(o: T) {
    val key = action(o)
    val currentList = index[key] ?: mutableListOf()
    currentList.add(o)
    index[key] = currentList
  }
}
