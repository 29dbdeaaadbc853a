/*
 * A chain step that may change a request before calling the next step.
 */
package com.ll100.leaf.client

import io.reactivex.Observable
import okhttp3.Response

interface Interceptor {
  fun intercept(request: BaseRequest, chain: (BaseRequest) -> Observable<Response>): Observable<Response>
}
