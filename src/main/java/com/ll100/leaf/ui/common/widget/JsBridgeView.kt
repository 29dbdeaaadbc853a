/*
 * Wraps an inflated RxBridgeWebView and exposes a JavaScript bridge to it. Outgoing calls turn a
 * map into JSON with Gson and either send it without waiting (callJs) or return an Observable of
 * the reply (callJsForResult). Incoming handlers run a Kotlin action and then always reply with an
 * empty JSON object. Page loading is reactive: loadWithTimeout loads the default page and fails
 * after ten seconds, while loadUrlAsync loads a URL with no timeout. Other helpers switch touch
 * filtering and window fullscreen flags to match the web view's fullscreen state.
 */
package com.ll100.leaf.ui.common.widget

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.utils.GsonHelper
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import viewbinding.bindView
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class JsBridgeView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

  val webView: RxBridgeWebView by bindView(R.id.js_bridge_view_webview)
  /**
   * Reading prepare before it is assigned throws, because it is lateinit.
   */
  lateinit var prepare: () -> Unit

  init {
    inflateView(getContext())
  }

  private fun inflateView(context: Context) {
    LayoutInflater.from(context).inflate(R.layout.js_bridge_view, this)
  }

  fun callJsForResult(name: String, data: Map<String, Any?>): Observable<String> {
    // The map is serialized with its type given as Map, so its values become JSON through Gson.
    val json = GsonHelper.instance.toJsonWithType(data, Map::class.java)
    return webView.callHandlerForResult(name, json)
  }

  fun enableMoveTouch() {
    // While set, move events are consumed before they reach the web view, and other actions pass
    // through.
    webView.setOnTouchListener(TouchMoveFilter)
  }

  fun disableTouchFilter() {
    webView.setOnTouchListener(null)
  }

  private object TouchMoveFilter : View.OnTouchListener {
    override fun onTouch(view: View?, event: MotionEvent): Boolean {
      return event.action == MotionEvent.ACTION_MOVE
    }
  }

  fun setupFullscreen(context: Context, frameLayout: FrameLayout) {
    val webChromeClient = FullscreenChromeClient(this, frameLayout, webView)
    // The context must be an Activity, or this cast throws.
    val window = (context as Activity).window
    webChromeClient.setCallback(object : FullscreenChromeClient.Callback {
      override fun onFullscreenChange(isFullscreen: Boolean) {
        if (isFullscreen) {
          val attrs = window.attributes
          // Entering fullscreen adds the fullscreen and keep-screen-on flags together, and leaving
          // clears both.
          attrs.flags = attrs.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
          attrs.flags = attrs.flags or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
          window.attributes = attrs

          if (Build.VERSION.SDK_INT >= 14) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE
          }
        } else {
          val attrs = window.attributes
          attrs.flags = attrs.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
          attrs.flags = attrs.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON.inv()
          window.attributes = attrs
          if (Build.VERSION.SDK_INT >= 14) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
          }
        }
      }
    })
    webView.webChromeClient = webChromeClient
  }

  fun loadWithTimeout(): Observable<String> {
    // Only a timeout becomes the generic load-failure error. Any other error passes through
    // unchanged.
    return webView.loadPage().timeout(10, TimeUnit.SECONDS)
        .onErrorResumeNext(TimeoutErrorMapper)
  }

  fun loadUrlAsync(url: String): Observable<String> {
    return webView.loadPage(url)
  }

  private object TimeoutErrorMapper: Function<Throwable, ObservableSource<out String>> {
    override fun apply(throwable: Throwable): Observable<String> {
      return if (throwable is TimeoutException) Observable.error(Throwable("页面加载失败, 请稍后重试"))
      else Observable.error(throwable)
    }
  }

  /**
   * The color is applied to the web view, not to this container.
   */
  override fun setBackgroundColor(color: Int) {
    webView.setBackgroundColor(color)
  }

  fun registerHandler(name: String, action: ((json: String) -> Unit)) {
    webView.registerHandler(name) { data, callback ->
      action.invoke(data)
      // The reply is sent only after action returns, so an exception in action means no reply is
      // sent.
      callback.invoke("{}")
    }
  }

  fun loadIndexPage() {
    // Loads the index page bundled in the app's assets.
    webView.loadUrl("file:///android_asset/html/index.html")
  }

  fun callJs(name: String, data: Map<String, Any?>) {
    val message = GsonHelper.instance.toJsonWithType(data, Map::class.java)
    // Unlike callJsForResult, this returns nothing and waits for no reply.
    webView.send(name, message)
  }
}
