/*
 * Stands in for WebView under Robolectric, recording the bridge messages the app sends and
 * answering them as the page would. loadUrl reports the page as finished on a later turn of the
 * main looper. evaluateJavascript recognises native-to-page bridge calls, decodes their Base64
 * data, keeps the html and replies by reflection through the app's own bridge interface. Tests
 * read html, text and calls through of(view).
 */
package com.ll100.leaf

import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadow.api.Shadow

/**
 * The app's text pages (html/index.html, not in the project) in a Robolectric WebView, which runs
 * no JavaScript: a loaded page finishes at once, and the bridge calls the app sends the page
 * (JsBridge messages) are answered as the page answers them: `unit_text_page.init` and
 * `reference_page.init` show the content's html, `repeat_text_page.init` shows it and answers
 * its sentences (`<p data-position data-time data-duration>`) as the speakable items.
 */
@Implements(WebView::class)
class ShadowBridgePage : ShadowWebView() {
  @RealObject
  private lateinit var real: WebView

  /**
   * The html the page shows, and each bridge call it got (name and JSON data), in order.
   */
  var html: String = ""
  val calls = ArrayList<Pair<String, String>>()

  /**
   * The page's text, as a user reads it.
   */
  val text: String
    get() = html.replace(Regex("<[^>]+>"), " ").replace(Regex("\\s+"), " ").trim()

  @Implementation
  override fun loadUrl(url: String) {
    super.loadUrl(url)
    // Posted rather than called, so the app's client learns of the finish only after loadUrl
    // returns. The safe call skips this when no client is set.
    Handler(Looper.getMainLooper()).post { webViewClient?.onPageFinished(real, url) }
  }

  @Implementation
  override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
    super.evaluateJavascript(script, callback)
    // Only scripts with this prefix carry a bridge message; any other script is only recorded by
    // the super call.
    val prefix = "WebViewJavascriptBridge._handleMessageFromNative("
    if (!script.startsWith(prefix)) return
    // The script wraps one JSON object in the call, so stripping the prefix and the trailing ");"
    // leaves it. Any other ending would make JSONObject throw.
    val message = JSONObject(script.removePrefix(prefix).removeSuffix(");"))
    val name = message.optString("handlerName")
    // The data is Base64 with no line breaks, and its bytes are decoded as UTF-8 JSON text.
    val data = String(Base64.decode(message.optString("data"), Base64.NO_WRAP), Charsets.UTF_8)
    calls.add(name to data)
    // An unknown handler gets "{}" and leaves html as it was.
    val answer = when (name) {
      "unit_text_page.init" -> { html = JSONObject(data).getString("content_html"); "{}" }
      "reference_page.init" -> { html = JSONObject(data).getJSONObject("reference").getString("content_html"); "{}" }
      "repeat_text_page.init" -> { html = JSONObject(data).getString("content_html"); sentences(html) }
      else -> "{}"
    }
    // A message without a callbackId expects no reply.
    val callbackId = message.optString("callbackId")
    if (callbackId.isNotEmpty()) {
      // The reply goes through the private response method of the app's native interface, so the
      // app's callback runs as if the page had answered. setAccessible lets the call reach a
      // method that is not public.
      val native = getJavascriptInterface("WebViewJavascriptBridgeNative")
      native.javaClass.getDeclaredMethod("response", String::class.java, String::class.java)
        .apply { isAccessible = true }.invoke(native, callbackId, answer)
    }
  }

  private fun sentences(html: String): String {
    val items = JSONArray()
    // The attributes must come in exactly this order with double quotes, and the text may hold no
    // tags. For example, <p data-position="1" data-time="0.5" data-duration="1.6">Hi</p> gives
    // {"position":"1","time":0.5,"duration":1.6,"content":"Hi"}, with position kept as a string.
    for (match in Regex("<p data-position=\"([^\"]+)\" data-time=\"([^\"]+)\" data-duration=\"([^\"]+)\">([^<]*)</p>").findAll(html)) {
      val (position, time, duration, content) = match.destructured
      items.put(JSONObject().put("position", position).put("time", time.toDouble()).put("duration", duration.toDouble()).put("content", content))
    }
    return items.toString()
  }

  companion object {
    fun of(view: WebView): ShadowBridgePage = Shadow.extract(view)
  }
}
