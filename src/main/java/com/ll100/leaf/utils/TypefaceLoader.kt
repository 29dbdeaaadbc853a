/*
 * Caches typefaces loaded from assets by path, so later calls for a path reuse the first loaded
 * Typeface; context is used only on a cache miss.
 */
package com.ll100.leaf.utils

import android.content.Context
import android.graphics.Typeface
import java.util.Hashtable

object TypefaceLoader {
  val instance = this

  private val typefaceCache = Hashtable<String, Typeface>()

  fun loadTypeface(path: String, context: Context): Typeface {
    var typeface = typefaceCache.get(path)

    if (typeface == null) {
      typeface = Typeface.createFromAsset(context.assets, path)
      typefaceCache.put(path, typeface)
    }

    return typeface!!
  }
}
