/*
 * Opens a URL in the browser through Anko's browse.
 */
package com.ll100.leaf.utils

import android.content.Context
import com.ll100.bang_talk.R
import org.jetbrains.anko.browse

class UrlOpener {
  companion object {
    val instance = this

    fun openUrl(context: Context, urlString: String) {
      // A URL that starts with :// gets the url_scheme_prefix string prepended; any other URL
      // passes through unchanged.
      val url = if (urlString.startsWith("://")) context.getString(R.string.url_scheme_prefix) + urlString else urlString
      context.browse(url)
    }
  }
}
