package com.ll100.leaf.ui.teacher_cart

import android.widget.ImageView
import android.widget.TextView

/**
 * Common contract for rows in the cart filter lists; adapters read and flip isSelected and ask
 * each row to draw itself.
 */
interface Selectable {
    var isSelected: Boolean
    fun render(title: TextView, check: ImageView)
    fun getItemType(): Int
}
