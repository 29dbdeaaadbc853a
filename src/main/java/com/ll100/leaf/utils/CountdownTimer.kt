/*
 * RxJava countdowns that tick on an io-scheduler interval and deliver on the main thread.
 * countdown emits the remaining seconds every 100 ms, and countdownTicks emits the remaining whole
 * ticks at a chosen interval. Both emit the first value at or below zero and then complete.
 * isCancellation lets callers tell a CancellationException apart from other errors.
 */
package com.ll100.leaf.utils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

object CountdownTimer {

    fun countdown(seconds: Double): Observable<Double> {
        // This interval has no initial delay argument, so the first value arrives after 100 ms;
        // for 3.0 it is 3.0, and 0.0 arrives at about 3.1 s.
        return Observable.interval(100, TimeUnit.MILLISECONDS)
            .map(CountdownRemaining(seconds))
            .takeUntil(ExpiredDoubleFilter)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun countdownFromInt(seconds: Int): Observable<Double> {
        return countdown(seconds.toDouble())
    }

    fun isCancellation(error: Throwable): Boolean {
        return error is CancellationException
    }

    /**
     * Starts at once: ticks 3.0 gives 3, 2, 1, 0 and then completes, while 2.5 gives 2, 1, 0
     * because toInt truncates toward zero.
     */
    fun countdownTicks(ticks: Double, intervalMS: Long = 1000): Observable<Int> {
        return Observable.interval(0, intervalMS, TimeUnit.MILLISECONDS)
            .map(CountdownTicksMapper(ticks))
            .takeUntil(ExpiredIntFilter)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    private class CountdownRemaining(val startSeconds: Double) : Function<Long, Double> {
        fun remainingSeconds(times: Long): Double {
            // Each interval index counts one tenth of a second.
            return startSeconds - times / 10.0
        }

        override fun apply(times: Long): Double {
            return remainingSeconds(times)
        }
    }

    private object ExpiredDoubleFilter : Predicate<Double> {
        override fun test(it: Double): Boolean {
            return it <= 0
        }
    }

    private class CountdownTicksMapper(val ticks: Double) : Function<Long, Int> {
        fun remainingTicks(times: Long): Int {
            return (ticks - times).toInt()
        }

        override fun apply(times: Long): Int {
            return remainingTicks(times)
        }
    }

    private object ExpiredIntFilter : Predicate<Int> {
        override fun test(it: Int): Boolean {
            return it <= 0
        }
    }
}
