package com.ll100.leaf.ui.teacher_taught

/**
 * Click consumer that only shows the given picker; the emitted value is ignored.
 */
internal class PickerShowListener(private val picker: c.c.a.k.b_2) : d.a.p.d_2<Any> {
    override fun a(obj: Any?) {
        picker.u()
    }
}
