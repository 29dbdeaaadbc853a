/*
 * Each method reads the context's display metrics, and the conversions go through
 * TypedValue.applyDimension.
 */
package com.ll100.leaf.utils

import android.content.Context
import android.util.TypedValue

/**
 * Screen sizes and unit conversions, in pixels.
 */
object DimensionUtils {

  fun screenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

  fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

  /**
   * toInt truncates: 1.5 dp at density 1.5 gives 2.25 px, which returns 2.
   */
  fun dpToPx(context: Context, dp: Float): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()

  /**
   * Unlike dpToPx, the result stays an unrounded Float.
   */
  fun spToPx(context: Context, sp: Float): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.resources.displayMetrics)

  /**
   * One em is the font size, given in sp.
   */
  fun emToPx(context: Context, fontSize: Float): Float = spToPx(context, fontSize)
}
