// Stand-in for Android-PickerView's OptionsPickerBuilder (not served): collects the texts, colours,
// first selection and wheel settings of an options picker and builds it.
package com.bigkoo.pickerview.builder

import android.content.Context
import android.graphics.Color
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView

/**
 * Keeps only the settings this stub's OptionsPickerView reads, whereas the library's builder has
 * many more setters, such as a three-index setSelectOptions.
 */
class OptionsPickerBuilder(internal val context: Context, internal val listener: OnOptionsSelectListener) {
  internal var outSideCancelable = true
  internal var cancelText = "Cancel"
  internal var cancelColor = Color.rgb(0x05, 0x7d, 0xff)
  internal var submitText = "Confirm"
  internal var submitColor = Color.rgb(0x05, 0x7d, 0xff)
  internal val selectOptions = intArrayOf(0, 0, 0)
  internal val cyclic = booleanArrayOf(false, false, false)

  fun setOutSideCancelable(cancelable: Boolean): OptionsPickerBuilder = apply { outSideCancelable = cancelable }

  fun setCancelText(text: String): OptionsPickerBuilder = apply { cancelText = text }

  fun setCancelColor(color: Int): OptionsPickerBuilder = apply { cancelColor = color }

  fun setSubmitText(text: String): OptionsPickerBuilder = apply { submitText = text }

  fun setSubmitColor(color: Int): OptionsPickerBuilder = apply { submitColor = color }

  fun setSelectOptions(option1: Int): OptionsPickerBuilder = apply { selectOptions[0] = option1 }

  fun setSelectOptions(option1: Int, option2: Int): OptionsPickerBuilder = apply {
    selectOptions[0] = option1
    selectOptions[1] = option2
  }

  fun setCyclic(cyclic1: Boolean, cyclic2: Boolean, cyclic3: Boolean): OptionsPickerBuilder = apply {
    cyclic[0] = cyclic1
    cyclic[1] = cyclic2
    cyclic[2] = cyclic3
  }

  fun <T> build(): OptionsPickerView<T> = OptionsPickerView(this)
}
