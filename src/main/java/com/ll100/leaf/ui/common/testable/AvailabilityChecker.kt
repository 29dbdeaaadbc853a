/*
 * Supplies a default availability check that emits true once and then completes.
 */
package com.ll100.leaf.ui.common.testable

import io.reactivex.Observable

interface AvailabilityChecker {
  fun checkAvailability(): Observable<Boolean> {
    return Observable.just(true)
  }
}
