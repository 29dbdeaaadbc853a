/*
 * The WebView calls onShowCustomView and onHideCustomView in pairs. customView and
 * customViewCallback hold the shown view between those calls, and callback, which may be null,
 * hears of each change after the views have been swapped.
 */
package com.ll100.leaf.ui.common.widget

import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Plays a page's video fullscreen: the view the page shows for it goes into videoLayout while
 * nonVideoView is hidden, and the callback hears each change. The page is told to report the
 * video's end through RxBridgeWebView's "_VideoEnabledWebView" interface, which hides it again.
 */
class FullscreenChromeClient(
    private val nonVideoView: View,
    private val videoLayout: ViewGroup,
    private val webView: WebView
) : WebChromeClient() {

  interface Callback {
    fun onFullscreenChange(isFullscreen: Boolean)
  }

  private var callback: Callback? = null
  private var customView: View? = null
  private var customViewCallback: CustomViewCallback? = null

  fun setCallback(callback: Callback?) {
    this.callback = callback
  }

  override fun onShowCustomView(view: View, callback: CustomViewCallback) {
    customView = view
    customViewCallback = callback
    nonVideoView.visibility = View.INVISIBLE
    videoLayout.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    // Hooks only the page's first video element, and attaches nothing when the page has no video.
    webView.loadUrl("javascript:(function() {" +
        "var video = document.getElementsByTagName('video')[0];" +
        "if (video) { video.addEventListener('ended', function() { _VideoEnabledWebView.notifyVideoEnd(); }); }" +
        "})();")
    this.callback?.onFullscreenChange(true)
  }

  override fun onHideCustomView() {
    // Returns early when nothing is shown, so a second hide call changes nothing.
    val view = customView ?: return
    videoLayout.removeView(view)
    nonVideoView.visibility = View.VISIBLE
    // Tells the WebView its custom view is gone; the fields are cleared after this so the next
    // show starts fresh.
    customViewCallback?.onCustomViewHidden()
    customView = null
    customViewCallback = null
    callback?.onFullscreenChange(false)
  }
}
