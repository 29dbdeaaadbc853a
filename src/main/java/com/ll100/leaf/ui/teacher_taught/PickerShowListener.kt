/*
 * Adapts a picker to an Rx click consumer, showing the picker on each emission.
 */
package com.ll100.leaf.ui.teacher_taught

internal class PickerShowListener(private val picker: com.bigkoo.pickerview.view.OptionsPickerView<*>) : io.reactivex.functions.Consumer<Any> {
    override fun accept(obj: Any) {
        picker.show()
    }
}
