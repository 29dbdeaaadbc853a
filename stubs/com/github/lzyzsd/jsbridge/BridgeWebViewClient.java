// Stand-in for JsBridge's BridgeWebViewClient (not served): puts the bridge's JavaScript side into
// each page that finishes loading.
package com.github.lzyzsd.jsbridge;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {
  private final BridgeWebView webView;

  public BridgeWebViewClient(BridgeWebView webView) {
    this.webView = webView;
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    super.onPageFinished(view, url);
    // No early calls are flushed here, as the library's client does after loading its script.
    webView.injectBridge();
  }
}
