// Stand-in for PhotoView (not served): the app shows one image in it and closes on a tap, so a
// plain ImageView that fits the image in the view does.
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

open class PhotoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
  AppCompatImageView(context, attrs, defStyle) {

  /**
   * There is no zoom, pan or photo-tap listener as in PhotoView; FIT_CENTER matches PhotoView's
   * default scale type.
   */
  init {
    scaleType = ScaleType.FIT_CENTER
  }
}
