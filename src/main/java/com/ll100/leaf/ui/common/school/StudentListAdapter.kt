/*
 * Fills one generic user row per Member with name, avatar, VIP badge, inactive marker and divider.
 * The activity supplies the subscription list once, at construction, and each row searches it by
 * user id. The activity also serves as Glide's host and is checked for destruction before an image
 * load. Every row sets the badge and the inactive marker both ways, because rows are recycled.
 */
package com.ll100.leaf.ui.common.school

import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Member
import com.ll100.leaf.model.Subscription

/**
 * `students` goes to BaseQuickAdapter, where it is read back as `data`; `subscriptions` is only
 * read.
 */
class StudentListAdapter(
    students: List<Member>,
    private val subscriptions: List<Subscription>,
    private val activity: StudentListActivity
) : BaseQuickAdapter<Member, BaseViewHolder>(R.layout.generic_user_list_item, students) {

    override fun convert(holder: BaseViewHolder, student: Member) {
        val itemView = holder.itemView

        itemView.findViewById<TextView>(R.id.generic_user_list_item_title)!!.apply {
            text = student.name
        }

        itemView.findViewById<ImageView>(R.id.generic_user_list_item_icon)!!.apply {
            // Glide rejects a destroyed activity as its host, so the avatar load is skipped once
            // the activity is gone.
            if (!activity.isActivityDestroyed()) {
                Glide.with(activity).load(student.avatarUrl).apply(RequestOptions().fitCenter()).into(this)
            }
        }
        itemView.findViewById<ImageView>(R.id.generic_user_list_vip_icon)!!.apply {
            // The first subscription whose userId equals the student's id decides. The badge
            // shows, tinted in the warning colour, only if that subscription reports subscribed().
            val currentSubscription = subscriptions.firstOrNull { it.userId == student.id }
            if (currentSubscription != null && currentSubscription.subscribed())  {
                visibility = View.VISIBLE
                setColorFilter(ContextCompat.getColor(itemView.context, R.color.warning), PorterDuff.Mode.SRC_IN)
            } else {
                visibility = View.GONE
            }
        }
        itemView.findViewById<ImageView>(R.id.user_no_active_icon)!!.apply {
            // A student who is not active gets the visible inactive icon.
            if (student.isActived) {
                this.visibility = View.GONE
            } else {
                this.visibility = View.VISIBLE
            }
        }

        itemView.findViewById<View>(R.id.divider_view)!!.apply {
            // Hides the divider under whichever row equals the last list item; convert only runs
            // for existing rows, so the list is not empty here.
            if (data.last() == student) {
                visibility = View.GONE
            }
        }
    }
}
