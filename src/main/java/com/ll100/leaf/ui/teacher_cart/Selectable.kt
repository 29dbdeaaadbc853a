package com.ll100.leaf.ui.teacher_cart

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * Common contract for rows in the cart filter lists; adapters read and flip isSelected and ask
 * each row to draw itself.
 * Rows that can render into a title and check view and track their own selected flag.
 */
interface Selectable : MultiItemEntity {
    var isSelected: Boolean
    fun render(title: TextView, check: ImageView)
    override fun getItemType(): Int
}

/**
 * Clears the flag of a row and of every row under it, also of rows hidden by a collapse.
 */
fun clearSelected(item: Any?) {
    if (item is Selectable) {
        item.isSelected = false
    }
    if (item is AbstractExpandableItem<*>) {
        item.subItems?.forEach { clearSelected(it) }
    }
}
