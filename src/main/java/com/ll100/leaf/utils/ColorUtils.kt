/*
 * Color helpers: a stable hue derived from a name, the theme's primary color, and brightening or
 * dimming a color through its HSV value.
 */
package com.ll100.leaf.utils

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import com.ll100.bang_talk.R
import java.security.MessageDigest

class ColorUtils {
  companion object {
    val instance = this

    fun colorFromName(name: String): Int {
      val md5MessageDigest = MessageDigest.getInstance("MD5")
      val md5Bytes = md5MessageDigest.digest(name.toByteArray())
      // Reads the first two digest bytes as an unsigned 16-bit number from 0 to 65535; bytes 0x80
      // and 0x00 give 32768, which makes the hue about 180 degrees.
      val hash = (md5Bytes[0].toInt() and 0xFF) * 256 + (md5Bytes[1].toInt() and 0xFF)
      val hue = hash.toFloat() / 65535 * 360

      val hsv = FloatArray(3)
      // Only the hue is replaced, so saturation and lightness come from the fixed base color and
      // every name shares them.
      androidx.core.graphics.ColorUtils.colorToHSL(Color.parseColor("#96AED3"), hsv)
      hsv[0] = hue

      return androidx.core.graphics.ColorUtils.HSLToColor(hsv)
    }

    fun getPrimaryColor(context: Context): Int {
      val typedValue = TypedValue()
      val theme = context.theme
      theme.resolveAttribute(R.attr.colorPrimary, typedValue, true)
      return typedValue.data
    }

    /**
     * Divides the HSV value by 1 - factor: a value of 0.5 with factor 0.2 becomes 0.625, while
     * darken gives 0.4.
     */
    fun lighten(color: Int, factor: Float): Int {
      val hsv = FloatArray(3)
      Color.colorToHSV(color, hsv)
      hsv[2] /= 1 - factor
      return Color.HSVToColor(hsv)
    }

    fun darken(color: Int, factor: Float): Int {
      val hsv = FloatArray(3)
      Color.colorToHSV(color, hsv)
      hsv[2] *= 1 - factor
      return Color.HSVToColor(hsv)
    }
  }
}
