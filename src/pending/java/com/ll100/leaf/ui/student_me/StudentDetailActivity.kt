/*
 * Fills a student profile screen once in onHandleCreate: avatar, name, birthday, gender, join date
 * and membership expiry. The VIP icon is tinted while the membership is current. The intent must
 * carry a Studentship and a Clazz, and the student is taken from the studentship. Dates go through
 * DateFormatHelper with its default pattern. A missing birthday or expiry date falls back to fixed
 * text.
 */
package com.ll100.leaf.ui.student_me

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.widget.ImageView
import android.widget.TextView
import binding.bind
import com.bumptech.glide.Glide
import com.ll100.common.annotation.ActivityLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.utils.DateFormatHelper
import com.ll100.leaf.model.Clazz
import com.ll100.leaf.model.Student
import com.ll100.leaf.model.Studentship
import com.ll100.leaf.ui.common.BaseActivity
import com.makeramen.roundedimageview.RoundedImageView

@ActivityLayout(layout = R.layout.activity_student_detail)
class StudentDetailActivity : BaseActivity() {


    lateinit var student: Student
    lateinit var studentShip: Studentship
    lateinit var clazz: Clazz

    val avatarImageView by bind<RoundedImageView>(R.id.student_detail_round_image)
    val nameTextView by bind<TextView>(R.id.student_detail_name)
    val birthdayTextView by bind<TextView>(R.id.student_detail_birthday)
    val sexTextView by bind<TextView>(R.id.student_detail_sex)
    val joinAtTextView by bind<TextView>(R.id.student_detail_join_at)
    val expiredTextView by bind<TextView>(R.id.student_detail_member_expired)
    val vipIconImageView by bind<ImageView>(R.id.student_container_vip_icon)

    override fun onHandleCreate(savedInstanceState: Bundle?) {

        // Both extras must be present; a missing one makes the non-null cast throw.
        studentShip = intent.getSerializableExtra("studentShip") as Studentship
        clazz = intent.getSerializableExtra("clazz") as Clazz

        student = studentShip.student

        // The avatar is loaded only when a URL exists; otherwise the image view is left untouched.
        student.avatarUrl?.let { avatarUrl ->
            runOnUiThread({
                Glide.with(this)
                        .load(avatarUrl)
                        .b()
                        .into(avatarImageView)
            })
        }

        nameTextView.setText(student.name)

        // A null birthday shows placeholder text instead of a formatted date.
        birthdayTextView.setText(if (student.birthday != null) {
            DateFormatHelper.format(student.birthday!!, DateFormatHelper.pattern())
        } else "未设置")

        sexTextView.text = student.getGenderText()

        // The tint is applied only when memberExpired is false, so an expired member's icon keeps
        // its own colors. SRC_IN paints the icon's shape in the warning color.
        if (!student.memberExpired)  {
            vipIconImageView.setColorFilter(ContextCompat.getColor(this,
                    R.color.warning),
                    android.graphics.PorterDuff.Mode.SRC_IN)

        }
        // joinedAt is formatted with no null fallback, unlike the birthday and expiry dates.
        joinAtTextView.text = DateFormatHelper.format(studentShip.joinedAt, DateFormatHelper.pattern())

        // With no expiry date, fixed text is shown instead of a date.
        expiredTextView.text = if (student.memberExpiredOn != null) {
            DateFormatHelper.format(student.memberExpiredOn!!, DateFormatHelper.pattern())
        } else "未开通"

    }
}
