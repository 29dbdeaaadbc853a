// Stand-in for JsBridge's BridgeHandler (not served): handles a named call from the page's
// JavaScript and may answer through the function.
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {
  void handler(String data, CallBackFunction function);
}
