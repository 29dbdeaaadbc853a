// Stand-in for Android-PickerView's OnOptionsSelectListener (not served): told the picked index of
// each column when the options picker is confirmed.
package com.bigkoo.pickerview.listener

import android.view.View

fun interface OnOptionsSelectListener {
  fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?)
}
