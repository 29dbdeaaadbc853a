/*
 * Fills one generic user row per teacher wrapper with a name and an avatar, hiding the divider
 * under the last row. Unlike the student adapter, it shows no badge or activity marker.
 */
package com.ll100.leaf.ui.common.school

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.model.EmptyWrapper

/**
 * `teachers` is held by BaseQuickAdapter as `data`; the activity is the Glide host.
 */
class TeacherListAdapter(teachers: List<EmptyWrapper>, private val activity: TeacherListActivity) :
    BaseQuickAdapter<EmptyWrapper, BaseViewHolder>(R.layout.generic_user_list_item, teachers) {
    override fun convert(holder: BaseViewHolder, teacher: EmptyWrapper) {
        val itemView = holder.itemView

        itemView.findViewById<TextView>(R.id.generic_user_list_item_title)!!.apply {
            text = teacher.name
        }

        itemView.findViewById<ImageView>(R.id.generic_user_list_item_icon)!!.apply {
            // Loads the avatar only while the activity is alive, since Glide rejects a destroyed
            // host.
            if (!activity.isActivityDestroyed()) {
                Glide.with(activity).load(teacher.avatarUrl).apply(RequestOptions().fitCenter()).into(this)
            }
        }

        itemView.findViewById<View>(R.id.divider_view)!!.apply {
            // Compares the row with the list's last item and hides its divider when they are
            // equal.
            if (data.last() == teacher) {
                visibility = View.GONE
            }
        }
    }

}
