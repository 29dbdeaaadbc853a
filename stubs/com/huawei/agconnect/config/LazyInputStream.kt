// Stand-in for Huawei AppGallery Connect's LazyInputStream (not served): opens its stream when
// first asked.
package com.huawei.agconnect.config

import android.content.Context
import java.io.InputStream

abstract class LazyInputStream(private val context: Context) {
  abstract fun get(context: Context): InputStream?
}
