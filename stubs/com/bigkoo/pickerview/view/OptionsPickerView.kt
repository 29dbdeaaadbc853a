// Stand-in for Android-PickerView's OptionsPickerView (not served): a dialog at the bottom of the
// screen with up to three wheels of options and cancel / submit buttons; submit tells the
// builder's listener the picked indexes. setPicker links each column to the pick of the one
// before it; setNPicker keeps the columns independent.
package com.bigkoo.pickerview.view

import android.app.Dialog
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.NumberPicker
import com.bigkoo.pickerview.builder.OptionsPickerBuilder

/**
 * Here the picker is a Dialog of three NumberPickers built in init, whereas the library draws its
 * own wheel views and, unless dialog mode is set, shows them over the activity's decor view
 * instead of in a dialog.
 */
class OptionsPickerView<T> internal constructor(private val builder: OptionsPickerBuilder) {
  private val context = builder.context
  private val wheels = List(3) { NumberPicker(context) }
  private var linked2: List<List<T>>? = null
  private var linked3: List<List<List<T>>>? = null
  private val dialog = Dialog(context)

  init {
    val bar = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
    val cancel = Button(context).apply {
      text = builder.cancelText
      setTextColor(builder.cancelColor)
      setBackgroundColor(0)
      setOnClickListener { dialog.dismiss() }
    }
    val submit = Button(context).apply {
      text = builder.submitText
      setTextColor(builder.submitColor)
      setBackgroundColor(0)
      setOnClickListener {
        dialog.dismiss()
        builder.listener.onOptionsSelect(wheels[0].value, wheels[1].value, wheels[2].value, null)
      }
    }
    bar.addView(cancel)
    bar.addView(View(context), LinearLayout.LayoutParams(0, 1, 1f))
    bar.addView(submit)
    val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
    wheels.forEachIndexed { index, wheel ->
      wheel.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
      wheel.wrapSelectorWheel = builder.cyclic[index]
      row.addView(wheel, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }
    wheels[0].setOnValueChangedListener { _, _, _ -> refillLinked(true, 0, 0) }
    wheels[1].setOnValueChangedListener { _, _, _ -> refillLinked(false, 0, 0) }
    val content = LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      setBackgroundColor(0xFFFFFFFF.toInt())
      addView(bar)
      addView(row)
    }
    dialog.setContentView(content)
    dialog.setCanceledOnTouchOutside(builder.outSideCancelable)
    dialog.setCancelable(true)
    dialog.window?.apply {
      setGravity(Gravity.BOTTOM)
      setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
  }

  /** Linked columns: the second column's options are options2[pick of the first], and so on. */
  fun setPicker(options1Items: List<T>, options2Items: List<List<T>>?, options3Items: List<List<List<T>>>?) {
    linked2 = options2Items
    linked3 = options3Items
    fill(0, options1Items, builder.selectOptions[0])
    refillLinked(true, builder.selectOptions[1], builder.selectOptions[2])
  }

  /** Independent columns. */
  fun setNPicker(options1Items: List<T>, options2Items: List<T>?, options3Items: List<T>?) {
    linked2 = null
    linked3 = null
    fill(0, options1Items, builder.selectOptions[0])
    fill(1, options2Items, builder.selectOptions[1])
    fill(2, options3Items, builder.selectOptions[2])
  }

  fun show() {
    dialog.show()
  }

  private fun refillLinked(fromFirst: Boolean, selection2: Int, selection3: Int) {
    if (linked2 == null && linked3 == null) return
    if (fromFirst) fill(1, linked2?.getOrNull(wheels[0].value), selection2)
    fill(2, linked3?.getOrNull(wheels[0].value)?.getOrNull(wheels[1].value), selection3)
  }

  private fun fill(column: Int, items: List<T>?, selection: Int) {
    val wheel = wheels[column]
    if (items.isNullOrEmpty()) {
      wheel.displayedValues = null
      wheel.minValue = 0
      wheel.maxValue = 0
      wheel.visibility = View.GONE
      return
    }
    wheel.visibility = View.VISIBLE
    wheel.displayedValues = null
    wheel.minValue = 0
    wheel.maxValue = items.size - 1
    wheel.displayedValues = items.map { it.toString() }.toTypedArray()
    wheel.value = selection.coerceIn(0, items.size - 1)
  }
}
