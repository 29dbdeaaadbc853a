package com.ll100.leaf.ui.teacher_cart

import android.widget.ImageView
import android.widget.TextView
import c.d.a.c.a.h.c_2

/**
 * Rows that can render into a title and check view and track their own selected flag.
 */
interface Selectable : c_2 {

    fun render(title: TextView, check: ImageView)
    fun isSelected(): Boolean
    fun setSelected(selected: Boolean)
}
