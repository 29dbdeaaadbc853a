/*
 * Sends a JsonRequest over OkHttp on the RxJava IO scheduler and turns the response into the
 * request's parsed result. fetch calls executeRequest, which sets an Authorization header from the
 * credential interface the request implements and then runs the call. parseResponse then turns the
 * Response into T or throws, which errors the Observable.
 */
package com.ll100.small_coin.api

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

class ApiClient {

    companion object {
        /**
         * The push and upgrade service's address, without a trailing slash; the app sets it from
         * its settings before the first request.
         */
        var baseUrl = "https://service.example/api/v1"
    }

    /**
     * Called once per request, so each call gets a new client with 30-second connect, read and
     * write timeouts and BASIC logging of request and response lines.
     */
    private fun createClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
        builder.connectTimeout(30L, TimeUnit.SECONDS)
        builder.readTimeout(30L, TimeUnit.SECONDS)
        builder.writeTimeout(30L, TimeUnit.SECONDS)

        val httpLoggingInterceptor = HttpLoggingInterceptor()
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC)
        builder.addNetworkInterceptor(httpLoggingInterceptor)

        return builder.build()
    }

    private fun executeRequest(request: JsonRequest<*>): Observable<Response> {
        return Observable.fromCallable {
            // A request implementing both interfaces ends with the Basic header, because addHeader
            // replaces the earlier Authorization value.
            if (request is TokenAuthorized) {
                request.addHeader("Authorization", request.token)
            }
            if (request is ClientCredentials) {
                val authHeader = Credentials.basic(request.clientId, request.clientSecret)
                request.addHeader("Authorization", authHeader)
            }

            val instance = request.buildRequest()
            createClient().newCall(instance).execute()
        }.subscribeOn(Schedulers.io()).take(1)
    }

    fun <T> fetch(request: JsonRequest<out T>): Observable<T> {
        return executeRequest(request).map { request.parseResponse(it) }
    }
}
