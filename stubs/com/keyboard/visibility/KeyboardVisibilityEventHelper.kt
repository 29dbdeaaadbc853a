// Stand-in for a keyboard-visibility helper library (not served): watches the activity's visible
// frame and tells the listener when the soft keyboard shows or hides.
package com.keyboard.visibility

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

class KeyboardVisibilityEventHelper(private val activity: Activity) {
  interface OnKeyboardVisibilityListener {
    fun onKeyboardShown(height: Int)
    fun onKeyboardHidden()
  }

  private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

  fun attach(listener: OnKeyboardVisibilityListener) {
    val root: View = activity.window.decorView
    var shown = false
    layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
      val frame = Rect()
      root.getWindowVisibleDisplayFrame(frame)
      val keyboardHeight = root.height - frame.bottom
      // A covered part of more than a sixth of the window is taken for the keyboard.
      val isShown = keyboardHeight > root.height / 6
      if (isShown != shown) {
        shown = isShown
        if (isShown) listener.onKeyboardShown(keyboardHeight) else listener.onKeyboardHidden()
      }
    }
    root.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
  }

  fun close() {
    layoutListener?.let { activity.window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(it) }
    layoutListener = null
  }
}
