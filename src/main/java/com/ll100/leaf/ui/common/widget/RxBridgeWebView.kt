/*
 * Extends the jsbridge WebView with Rx wrappers. loadPage returns a subject that emits the URL
 * when the page finishes or errors when loading fails. callHandlerForResult turns a JavaScript
 * handler call into an Observable that times out after five seconds. Outgoing data is UTF-8
 * encoded and Base64 encoded without line breaks before it crosses the bridge. Each load method
 * first registers, once, a script interface that lets the page close the fullscreen chrome
 * client's custom view. loadPage must run before any page-finished or error callback, because
 * those callbacks dereference the subject with !!.
 */
package com.ll100.leaf.ui.common.widget

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.core.content.ContextCompat

import com.ll100.bang_talk.R

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe

import java.util.concurrent.TimeUnit

class RxBridgeWebView(context: Context, attrs: AttributeSet) : com.github.lzyzsd.jsbridge.BridgeWebView(wrapWithConfiguration(context), attrs) {
    private var pageLoadSubject: io.reactivex.subjects.PublishSubject<String>? = null
    /**
     * Guards injectBridge so the interface is added only on the first load.
     */
    private var jsInterfaceAdded: Boolean = false
    /**
     * Kept only when a FullscreenChromeClient is set; VideoEndBridge uses it to leave fullscreen.
     */
    private var chromeClient: FullscreenChromeClient? = null

    init {
        settings.savePassword = false
    }

    private fun injectBridge() {
        if (!jsInterfaceAdded) {
            // Exposed to page script under the name _VideoEnabledWebView.
            addJavascriptInterface(VideoEndBridge(), "_VideoEnabledWebView")
            jsInterfaceAdded = true
        }
    }

    override fun generateBridgeWebViewClient(): com.github.lzyzsd.jsbridge.BridgeWebViewClient {
        return object : com.github.lzyzsd.jsbridge.BridgeWebViewClient(this@RxBridgeWebView) {
            override fun onPageFinished(view: WebView, url: String?) {
                // Emits the URL, or an empty string if it is null, then completes, so later
                // subscribers to the same subject see only the completion.
                pageLoadSubject!!.onNext(url ?: "")
                pageLoadSubject!!.onComplete()
                super.onPageFinished(view, url)
            }

            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                // Bridge scheme requests are not real page loads
                if (failingUrl!!.startsWith("wvjbscheme://")) return

                val errorMsg = "无法载入数据, 请重试!" +
                        "errorCode = $errorCode" +
                        "description = $description" +
                        "failingUrl = $failingUrl"
                // A subject that has already completed or failed must not be terminated again, so
                // the error is raised only while it is still open.
                if (!pageLoadSubject!!.hasComplete() && !pageLoadSubject!!.hasThrowable()) {
                    pageLoadSubject!!.onError(RuntimeException(errorMsg))
                }
                super.onReceivedError(view, errorCode, description, failingUrl)
            }
        }
    }

    override fun loadData(data: String, mimeType: String?, encoding: String?) {
        injectBridge()
        super.loadData(data, mimeType, encoding)
    }

    override fun loadDataWithBaseURL(baseUrl: String?, data: String, mimeType: String?, encoding: String?, historyUrl: String?) {
        injectBridge()
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }

    override fun loadUrl(url: String) {
        injectBridge()
        super.loadUrl(url)
    }

    fun callHandlerForResult(name: String, data: String): Observable<String> {
        // Nothing is sent until subscription, and each subscriber triggers its own bridge call;
        // with no reply within 5 seconds the stream fails with a TimeoutException.
        return Observable.create(ObservableOnSubscribe<String> { emitter ->
            val bytes = data.toByteArray(charset("UTF-8"))
            val base64Str = Base64.encodeToString(bytes, Base64.NO_WRAP)
            this@RxBridgeWebView.callHandler(name, base64Str, ResponseCallback(emitter))
        }).timeout(5, TimeUnit.SECONDS)
    }

    @JvmOverloads
    fun loadPage(url: String? = null): Observable<String> {
        val entryUrl = url ?: "file:///android_asset/html/index.html"
        // Repeat calls return the existing subject without reloading, even when they pass a
        // different url.
        if (pageLoadSubject != null) return pageLoadSubject!!

        pageLoadSubject = io.reactivex.subjects.PublishSubject.create()
        loadUrl(entryUrl)
        setBackgroundColor(ContextCompat.getColor(context, R.color.transparent))
        return pageLoadSubject!!
    }

    fun registerHandler(name: String, action: (String, (String) -> Unit) -> Unit) {
        registerHandler(name, BridgeHandler(action))
    }

    fun send(name: String, data: String) {
        val bytes = data.toByteArray(charset("UTF-8"))
        val base64Str = Base64.encodeToString(bytes, Base64.NO_WRAP)
        // Passes no callback, so no reply to this call is observed.
        callHandler(name, base64Str, null)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun setWebChromeClient(client: WebChromeClient?) {
        // Setting any chrome client also turns JavaScript on.
        settings.javaScriptEnabled = true;
        settings.savePassword = false
        if (client is FullscreenChromeClient) {
            chromeClient = client
        }

        super.setWebChromeClient(client)
    }

    override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>) {
        injectBridge()
        super.loadUrl(url, additionalHttpHeaders)
    }

    companion object {
        /**
         * Gives the WebView a context built from a new, empty Configuration on Lollipop and later;
         * earlier versions get the context unchanged.
         */
        fun wrapWithConfiguration(context: Context): Context {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return context.createConfigurationContext(Configuration())
            }

            return context
        }
    }

    internal inner class VideoEndBridge {
        @JavascriptInterface
        fun notifyVideoEnd() {
            Log.d("___", "GOT IT")
            Handler(Looper.getMainLooper()).post {
                chromeClient?.onHideCustomView()
            }
        }
    }
}
