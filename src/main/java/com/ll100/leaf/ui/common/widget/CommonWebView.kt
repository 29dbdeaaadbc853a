/*
 * A WebView whose base context is replaced on API 21 and up by one made from an empty
 * Configuration. Older devices keep the given context.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.webkit.WebView

/**
 * createCompatContext runs before the superclass constructor receives the context.
 */
class CommonWebView(context: Context, attrs: AttributeSet) : WebView(createCompatContext(context), attrs) {

  companion object {
    fun createCompatContext(context: Context): Context {
      return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
        //noinspection NewApi
        context.createConfigurationContext(Configuration())
      } else {
        context
      }
    }
  }
}
