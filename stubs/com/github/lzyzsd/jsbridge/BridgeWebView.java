// Stand-in for JsBridge's BridgeWebView (not served): a WebView whose page and app call each
// other's named handlers. The page gets window.WebViewJavascriptBridge (registerHandler,
// callHandler(name, data, callback)); its calls reach the Java handlers registered here through a
// JavaScript interface, and answers go back the same way, on the main thread.
package com.github.lzyzsd.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * There is no default handler and no send method, which the library's BridgeWebView has for
 * messages that name no handler.
 */
public class BridgeWebView extends WebView {
  private static final String NATIVE_NAME = "WebViewJavascriptBridgeNative";
  private static final String BRIDGE_JS = "(function() {"
      + "if (window.WebViewJavascriptBridge) { return; }"
      + "var handlers = {}, callbacks = {}, seq = 0;"
      + "window.WebViewJavascriptBridge = {"
      + "  registerHandler: function(name, handler) { handlers[name] = handler; },"
      + "  callHandler: function(name, data, callback) {"
      + "    var id = '';"
      + "    if (callback) { id = 'js_cb_' + (++seq); callbacks[id] = callback; }"
      + "    " + NATIVE_NAME + ".send(name, data == null ? '' : String(data), id);"
      + "  },"
      + "  _handleMessageFromNative: function(message) {"
      + "    if (message.responseId) {"
      + "      var callback = callbacks[message.responseId];"
      + "      delete callbacks[message.responseId];"
      + "      if (callback) { callback(message.responseData); }"
      + "      return;"
      + "    }"
      + "    var handler = handlers[message.handlerName];"
      + "    if (!handler) { return; }"
      + "    handler(message.data, function(data) {"
      + "      if (message.callbackId) { " + NATIVE_NAME + ".response(message.callbackId, data == null ? '' : String(data)); }"
      + "    });"
      + "  }"
      + "};"
      + "var event = document.createEvent('Events');"
      + "event.initEvent('WebViewJavascriptBridgeReady');"
      + "document.dispatchEvent(event);"
      + "})();";

  private final Map<String, BridgeHandler> messageHandlers = new HashMap<>();
  private final Map<String, CallBackFunction> responseCallbacks = new HashMap<>();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private long uniqueId = 0;

  public BridgeWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
  private void init() {
    getSettings().setJavaScriptEnabled(true);
    addJavascriptInterface(new NativeEndpoint(), NATIVE_NAME);
    setWebViewClient(generateBridgeWebViewClient());
  }

  protected BridgeWebViewClient generateBridgeWebViewClient() {
    return new BridgeWebViewClient(this);
  }

  public void registerHandler(String handlerName, BridgeHandler handler) {
    if (handler != null) {
      messageHandlers.put(handlerName, handler);
    }
  }

  /** Calls the page's handler; its answer, if any, goes to callBack. */
  public void callHandler(String handlerName, String data, CallBackFunction callBack) {
    // A call made before the page has loaded the bridge script is sent at once and the page cannot
    // receive it, while the library queues such calls until loading finishes.
    JSONObject message = new JSONObject();
    try {
      message.put("handlerName", handlerName);
      message.put("data", data);
      if (callBack != null) {
        String callbackId = "JAVA_CB_" + (++uniqueId);
        responseCallbacks.put(callbackId, callBack);
        message.put("callbackId", callbackId);
      }
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    dispatchToPage(message);
  }

  void injectBridge() {
    evaluateJavascript(BRIDGE_JS, null);
  }

  private void dispatchToPage(JSONObject message) {
    final String script = "WebViewJavascriptBridge._handleMessageFromNative(" + message + ");";
    mainHandler.post(() -> evaluateJavascript(script, null));
  }

  private final class NativeEndpoint {
    @JavascriptInterface
    public void send(final String handlerName, final String data, final String callbackId) {
      mainHandler.post(() -> {
        BridgeHandler handler = messageHandlers.get(handlerName);
        // An unknown name is dropped and the page's callback gets no answer; the library falls
        // back to its default handler here.
        if (handler == null) {
          return;
        }
        handler.handler(data, responseData -> {
          if (callbackId == null || callbackId.isEmpty()) {
            return;
          }
          JSONObject response = new JSONObject();
          try {
            response.put("responseId", callbackId);
            response.put("responseData", responseData);
          } catch (JSONException e) {
            throw new IllegalStateException(e);
          }
          dispatchToPage(response);
        });
      });
    }

    @JavascriptInterface
    public void response(final String responseId, final String data) {
      mainHandler.post(() -> {
        CallBackFunction callBack = responseCallbacks.remove(responseId);
        if (callBack != null) {
          callBack.onCallBack(data);
        }
      });
    }
  }
}
