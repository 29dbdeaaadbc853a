/*
 * Splits totalCount items into Page objects of pageSize and routes a request for a list-wide index
 * to the right page. createPages must run before load, because load indexes into pages.
 */
package com.ll100.leaf.base

import io.reactivex.Observable
import io.reactivex.functions.BiFunction

class PagedList<T>(private var pageSize: Int, totalCount: Int) {
  var totalCount: Int = totalCount
    get() {
      return if (field <= 0) 0 else field
    }
    private set

  private val pages = ArrayList<Page<T>>()

  fun load(index: Int, delay: Long, callback: Function1<T, Unit>) {
    val pageIndex = getPageIndex(index)
    // With pageSize 20 and index 45: page 3, page offset 40, in-page index 5, served by pages[2].
    val offset = index - getPageOffset(pageIndex)

    pages.get(pageIndex - 1).scheduleCallback(offset, delay, callback)
  }

  // Page indices start at 1
  fun getPageIndex(index: Int): Int {
    return index / pageSize + 1
  }

  fun getPageOffset(pageIndex: Int): Int {
    return (pageIndex - 1) * pageSize
  }

  val isEmpty: Boolean
    get() {
      return totalCount == 0
    }

  val pageCount: Int
    get() {
      if (isEmpty) {
        // An empty list still gets one page, so createPages adds a single Page.
        return 1
      } else {
        if (totalCount % pageSize == 0) {
          return totalCount / pageSize
        } else {
          return totalCount / pageSize + 1
        }
      }
    }

  fun createPages(loader: BiFunction<Int, Int, Observable<ArrayList<T>>>) {
    val count = pageCount
    for (pageIndex in 1..count) {
      val offset = getPageOffset(pageIndex)

      pages.add(Page(offset, pageSize, loader))
    }
  }
}
