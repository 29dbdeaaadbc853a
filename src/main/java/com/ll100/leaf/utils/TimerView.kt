/*
 * Lets a view count elapsed seconds: TimerHelper subscribes to a one-second interval, stores each
 * tick in spentTime and calls onTick on the main thread, and stopTimer disposes the stored
 * subscription.
 */
package com.ll100.leaf.utils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit

interface TimerView {
  var spentTime: Long?
  var spentTimeInterval: Disposable?

  fun onTick()

  object TimerHelper {
    object ErrorIgnorer : Consumer<Throwable> {
      override fun accept(t: Throwable?) {

      }
    }

    @JvmStatic
    fun startTimer(view: TimerView) {
      // The first tick arrives after one second with value 0. Starting again overwrites
      // spentTimeInterval, so stop the previous timer first.
      view.spentTimeInterval = Observable.interval(1, TimeUnit.SECONDS)
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(
              { value ->
                view.spentTime = value
                view.onTick()
              },
              ErrorIgnorer
          )
    }

    @JvmStatic
    fun stopTimer(view: TimerView) {
      view.spentTimeInterval?.dispose()
    }
  }
}
