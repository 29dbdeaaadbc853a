/*
 * Caches values produced by Observable fetchers under string keys. It keeps a lazily filled
 * in-memory map and a disk copy stored in a preference as a list of StringRes records. Reads
 * through fetchCachedOrRequest look only at the disk list. A missing record triggers a fetch, and
 * a record older than maxAgeDays triggers a fetch that falls back to the stale value on error;
 * otherwise the cached value is returned. Every value a fetch emits goes through put2, which
 * updates the memory map and then rewrites the whole disk list from it.
 */
package com.ll100.leaf.utils

import com.google.gson.reflect.TypeToken
import app.storage.Preference
import app.storage.Storage
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import org.joda.time.DateTime
import org.joda.time.Days
import java.lang.reflect.Type
import java.util.LinkedList

class ObservableCache<T : Any> {
  private var storage: Storage
  /**
   * Passed to BoundedLinkedHashMap when memory is first loaded.
   */
  private var capacity = 5
  /**
   * Both constructors overwrite this with cacheDays.
   */
  private var maxAgeDays = 3
  var defaultAction: (() -> Observable<T>)? = null

  var memoryCache: BoundedLinkedHashMap<T>? = null
    private set
  val diskCache: Preference<LinkedList<StringRes<T>>>

  constructor(storage: Storage, key: String, token: TypeToken<T>, cacheDays: Int) {
    this.storage = storage
    // Describes LinkedList<StringRes<T>> as the type GsonConverter reads and writes for the disk
    // cache.
    val wrapType = ParameterizedTypeImpl(StringRes::class.java, token.type)
    diskCache = storage.preference(key, GsonConverter(ParameterizedTypeImpl(LinkedList::class.java, wrapType)))
    this.maxAgeDays = cacheDays
  }

  constructor(storage: Storage, key: String, type: Type, cacheDays: Int) {
    this.storage = storage
    val wrapType = ParameterizedTypeImpl(StringRes::class.java, type)
    diskCache = storage.preference(key, GsonConverter(ParameterizedTypeImpl(LinkedList::class.java, wrapType)))
    this.maxAgeDays = cacheDays
  }

  fun clear() {
    // Empties only the memory map; the disk list keeps its records until put2 next rewrites it
    // from the map.
    loadMemory()
    memoryCache!!.clear()
  }

  /**
   * forceRefresh true always invokes the fetch; false still serves a fresh cached value.
   */
  fun obtain(forceRefresh: Boolean, key: String = "DEFAULT", fetch: (() -> Observable<T>)? = null): Observable<T> {
    if (forceRefresh) {
      return request2(key, fetch)
    } else {
      return fetchCachedOrRequest(key, fetch)
    }
  }

  private fun loadMemory() {
    // Synchronized so that concurrent first calls seed the map from disk only once.
    synchronized(this) {
      if (memoryCache == null) {
        memoryCache = BoundedLinkedHashMap(capacity)
        val linkedList = diskCache.get()
        if (linkedList != null) {
          for (stringRes in linkedList) {
            memoryCache!![stringRes.key] = stringRes.value
          }
        }
      }
    }
  }

  fun findRecord(key: String): StringRes<T>? {
    val linkedList = diskCache.get()
    return linkedList?.find { it.key == key }
  }

  fun lookup(key: String): T? {
    val linkedList = diskCache.get() ?: return null
    return linkedList.find { it.key == key }?.value
  }

  fun fetchDefault(): Observable<T> {
    return fetchCachedOrRequest("DEFAULT", null)
  }

  fun fetchCachedOrRequest(key: String, fetch: (() -> Observable<T>)?): Observable<T> {
    val record = findRecord(key)
    val cached = record?.value
    if (record == null || cached == null) {
      return request2(key, fetch)
    }

    // Stale entries are refetched, falling back to the cached value on error
    val daysOlder = Days.daysBetween(DateTime(record.getTime()), DateTime.now()).days
    // E.g. with maxAgeDays 3, a record 4 whole days old is refetched, while one 3 days old is
    // served as is.
    if (daysOlder > maxAgeDays) {
      return request2(key, fetch)
        .onErrorResumeNext { _: Throwable ->
          Observable.just(cached)
        }
    } else {
      return Observable.just(cached)
    }
  }

  fun put2(key: String, value: T) {
    loadMemory()
    memoryCache!![key] = value

    storage.runTransaction {
      val linkedList = LinkedList<StringRes<T>>()
      // The disk list follows the map's iteration order.
      for (entity in memoryCache!!.entries) {
        linkedList.add(StringRes<T>(entity.key as String, entity.value))
      }
      diskCache.set(linkedList)
    }
  }

  fun requestDefault(): Observable<T> {
    return request2("DEFAULT", null)
  }

  fun request2(key: String, action: (() -> Observable<T>)?): Observable<T> {
    // Throws NullPointerException right here if neither action nor defaultAction is set.
    return (action ?: defaultAction!!).invoke()
      .doOnNext(object : Consumer<T> {
        @Throws(Exception::class)
        override fun accept(value: T) {
          // Every emitted value is cached, so a stream that emits several values leaves the last
          // one under key.
          put2(key, value)
        }
      })
  }
}
