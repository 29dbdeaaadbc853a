package com.ll100.leaf.utils

import d.a.Observable
import d.a.n.c.AndroidSchedulers
import d.a.o.Disposable
import d.a.p.Consumer
import java.util.concurrent.TimeUnit

interface TimerView {
  var spentTime: Long?
  var spentTimeInterval: Disposable?

  fun onTick()

  /**
   * Interval values start at 0 and count whole seconds since startTimer, delivered on the main
   * thread.
   */
  object TimerHelper {
    // Swallows errors so a failed tick never reaches the global error handler.
    object ErrorIgnorer : Consumer<Throwable> {
      override fun accept(t: Throwable?) {

      }
    }

    // Calling this again without stopTimer overwrites the earlier subscription without disposing
    // it.
    @JvmStatic
    fun startTimer(view: TimerView) {
      view.spentTimeInterval = Observable.S(1, TimeUnit.SECONDS)
          .V(AndroidSchedulers.mainThread())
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
      // Leaves spentTime at its last value.
      view.spentTimeInterval?.dispose()
    }
  }
}
