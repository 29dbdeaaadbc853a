/*
 * Binds each Teaching row of the class-switch list. It shows the row's class fullname and shows
 * the check image only on the row whose class id equals the clazzId passed to the constructor. It
 * hides the divider on the row that equals the adapter's last data element.
 */
package com.ll100.leaf.ui.teacher_taught

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Teaching

class ClazzSwitchAdapter(data: List<Teaching>, private val clazzId: Long) : BaseQuickAdapter<Teaching, BaseViewHolder>(R.layout.item_switch_clazz, data) {

    override fun convert(holder: BaseViewHolder, teachershipInfo: Teaching) {
        val clazz = teachershipInfo.clazz
        val itemView = holder.itemView
        val clazzNameTextView = itemView.findViewById<TextView>(R.id.clazz_name_text)!!
        clazzNameTextView.text = clazz.fullname
        val checkedView = itemView.findViewById<ImageView>(R.id.clazz_check_text)!!
        // Both branches set visibility, so a recycled row never keeps a check left over from an
        // earlier class.
        if (clazz.id == clazzId) {
            checkedView.visibility = View.VISIBLE
        } else {
            checkedView.visibility = View.GONE
        }
        val divider = itemView.findViewById<View>(R.id.divider_view)!!
        // The last row is found by equality with data.last(), not by position, and this branch
        // only hides the divider.
        if (data.last() == teachershipInfo) {
            divider.visibility = View.GONE
        }
    }
}
