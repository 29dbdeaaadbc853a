/*
 * Wraps a no-argument lambda as a View.OnClickListener that ignores the clicked view and just runs
 * the lambda.
 */
package com.ll100.leaf.ui.student_workout

import android.view.View

internal class ClickCallbackListener(private val callback: () -> Unit) : View.OnClickListener {

  override fun onClick(v: View) {
    callback()
  }
}
