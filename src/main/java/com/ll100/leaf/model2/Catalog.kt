package com.ll100.leaf.model2

open class Catalog<T : Any> {
  private val itemList = arrayListOf<T>()
  val items: ArrayList<T>
    get() = itemList
  lateinit var idIndex: Indexer<Long, T>

  val indexSet = IndexerGroup<T>()

  /**
   * This runs during construction, before subclass property initializers, so overrides must not
   * rely on their own fields.
   */
  init {
    initialize()
  }

  /**
   * Null is ignored; each item is indexed before it is appended to the list.
   */
  fun add(o: T?) {
    if (o == null) return

    indexSet.indexAll(o)
    itemList.add(o)
  }

  // Called from the constructor; subclasses override this to set up their indexes
  open fun initialize() {
    throw NullPointerException()
  }
}
