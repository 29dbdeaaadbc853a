// Stand-in for Stetho's OkHttp interceptor (not served): with no DevTools to report to, each
// request goes on unchanged.
package com.facebook.stetho.okhttp3

import okhttp3.Interceptor
import okhttp3.Response

class StethoInterceptor : Interceptor {
  override fun intercept(chain: Interceptor.Chain): Response {
    return chain.proceed(chain.request())
  }
}
