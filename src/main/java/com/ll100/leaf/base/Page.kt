/*
 * Holds one page of a lazily loaded list and hands items to callbacks by their in-page index. load
 * asks dataLoader once for offset and limit, and setData stores the result on the main thread.
 * scheduleCallback registers a callback, starts loading and, after the delay, tries delivery
 * again. dispatchCallbacks does nothing until items exist, then swaps in a fresh map so each
 * pending callback fires at most once.
 */
package com.ll100.leaf.base

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import java.util.Collections
import java.util.concurrent.TimeUnit

class Page<T>(private val offset: Int, private val limit: Int, private val dataLoader: BiFunction<Int, Int, Observable<ArrayList<T>>>):
  Any() {
  private var items: List<T>? = null
  private var loading = false
  /**
   * Keyed by callback, so registering the same function twice keeps only its last index.
   */
  private var callbacks: MutableMap<Function1<T, Unit>, Int> = Collections.synchronizedMap(HashMap())

  fun load() {
    if (isLoaded()) return
    if (loading) return
    loading = true
    dataLoader.apply(offset, limit)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(Consumer<ArrayList<T>> { setData(it) }, IgnoreLoadError())
  }

  fun scheduleCallback(index: Int, delay: Long, callback: Function1<T, Unit>) {
    callbacks.put(callback, index)
    load()
    // After the delay, deliver pending callbacks if the page has loaded by then
    Observable.timer(delay, TimeUnit.MILLISECONDS)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(Consumer<Long> { dispatchCallbacks() }, IgnoreRefreshError())
  }

  fun isLoaded(): Boolean {
    return items != null
  }

  fun setData(data: List<T>) {
    loading = false
    items = data
    dispatchCallbacks()
  }

  private fun dispatchCallbacks() {
    if (!isLoaded()) return
    // The map is swapped before iterating, so callbacks registered during delivery wait for the
    // next dispatch.
    val oldCallbacks = callbacks
    callbacks = Collections.synchronizedMap(HashMap())
    oldCallbacks.keys.forEach { callback ->
      val index = oldCallbacks[callback]!!
      // An index past the end of the loaded list is dropped without calling back.
      items!!.getOrNull(index)?.let {
        callback(it)
      }
    }
    oldCallbacks.clear()
  }

  /**
   * Load errors are swallowed; loading is reset so a later load() can retry this page.
   */
  private inner class IgnoreLoadError: Consumer<Throwable> {
    override fun accept(t: Throwable) {
      loading = false
    }
  }

  private class IgnoreRefreshError: Consumer<Throwable> {
    override fun accept(t: Throwable) {
    }
  }
}
