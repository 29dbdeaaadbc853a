/*
 * Shows one student's profile from a class enrollment and, for accounts that are not students,
 * offers password reset, renaming and removal from the class. onSessionReady must run first,
 * because it fills the lateinit fields from the intent extras, fills the views and then calls
 * setupActions. Every outcome goes back to the caller as an Activity result. Removal returns the
 * enrollment with the delete result code, and Back returns the current student with the update
 * result code.
 */
package com.ll100.leaf.ui.teacher_clazz

import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ll100.bang_talk.R
import app.metadata.Version
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.request.ResetStudentPasswordRequest
import com.ll100.leaf.request.StudentshipDeleteRequest
import com.ll100.leaf.model.Enrollment
import com.ll100.leaf.model.Member
import com.ll100.leaf.model2.Clazz
import com.ll100.leaf.ui.common.school.StudentListActivity
import com.ll100.leaf.utils.DateFormatUtils
import com.makeramen.roundedimageview.RoundedImageView

import io.reactivex.android.schedulers.AndroidSchedulers
import viewbinding.bindView
import org.jetbrains.anko.intentFor

@Version(R.layout.activity_student_detail_teacher)
class StudentDetailActivity : AccountActivity() {
    /**
     * Set from the "studentShip" extra in onSessionReady. Its id names the membership that
     * removeStudentFromClazz deletes, and it is returned unchanged after removal.
     */
    lateinit var studentShip: Enrollment
    /**
     * Starts as the enrollment's student and is replaced by the Member the rename screen returns,
     * so later resets, renames and the Back result all use the newest copy.
     */
    lateinit var student: Member
    lateinit var clazz: Clazz

    val avatarImageView: RoundedImageView by bindView(R.id.student_detail_round_image)
    val userCodeTextView: TextView by bindView(R.id.student_detail_user_name)
    val nameTextView: TextView by bindView(R.id.student_detail_name)
    val birthdayTextView: TextView by bindView(R.id.student_detail_birthday)
    val sexTextView: TextView by bindView(R.id.student_detail_sex)
    val joinAtTextView: TextView by bindView(R.id.student_detail_join_at)

    val resetPwdSection: RelativeLayout by bindView(R.id.student_item_name)
    val editUserNameButton: RelativeLayout by bindView(R.id.student_item_avatar)
    val vipIconImageView: ImageView by bindView(R.id.student_container_vip_icon)
    val updateNameTextView: TextView by bindView(R.id.update_name_tv)


    /**
     * Builds the delete request for this class and enrollment under a progress dialog. On success
     * it returns the enrollment under "studentship" with getDeleteResultCode() and closes the
     * screen.
     */
    private fun removeStudentFromClazz() {
        showProgressDialog("正在将该学生从班级移除")
        val remove = StudentshipDeleteRequest().apply {
            prepare()
            setClazzId(clazz.id)
            setStudentshipId(studentShip.id)
        }
        request(remove)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { dismissDialog() }
            .subscribe({
                val data = Intent()
                data.putExtra("studentship", studentShip)
                setResult(StudentListActivity.getDeleteResultCode(), data)
                finish()
            }, {
                showError(it)
            })
    }

    /**
     * The account's role decides the screen. A student account gets no reset section, no rename
     * hint, no rename click handler and no remove menu item. Any other account gets all of them,
     * and reset and removal each wait for a yes/cancel dialog.
     */
    private fun setupActions() {
        val isStudent = requireAccount().isStudent
        if (isStudent) {
            resetPwdSection.visibility = View.GONE
            updateNameTextView.visibility = View.GONE
        } else {
            resetPwdSection.visibility = View.VISIBLE
            resetPwdSection.setOnClickListener {
                val builder = AlertDialog.Builder(this).apply {
                    setMessage("确认重置该学生密码?")
                    setPositiveButton("是") { _, _ -> resetPassword() }
                    setNegativeButton("取消", ResetPasswordCancelListener)
                }

                builder.show()
            }

            updateNameTextView.visibility = View.VISIBLE
            editUserNameButton.setOnClickListener {
                // The rename screen answers with getUpdateResultCode(), handled in onActivityResult.
                startActivityForResult(intentFor<UpdateStudentNameActivity>(Pair("student", student), Pair("clazz", clazz)), 0)
            }

            setMenuAction("移除学生", {
                val builder = AlertDialog.Builder(this).apply {
                    setMessage("确认移除该学生?")
                    setPositiveButton("是") { _, _ -> removeStudentFromClazz() }
                    setNegativeButton("取消", RemoveStudentCancelListener)
                }

                builder.show()
            })
        }
    }

    /**
     * Requests a password reset for this student in this class, then passes the response value,
     * together with the student, straight to ResetPasswordDialog.
     */
    private fun resetPassword() {
        showProgressDialog("修改中")
        val main = ResetStudentPasswordRequest().apply {
            setPath()
            setClazz(clazz.id)
            setStudent(student.id)
        }

        request(main)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                dismissDialog()
                ResetPasswordDialog(this, student, it).show()
            }, {
                showError(it)
            })
    }

    override fun onSessionReady(savedInstanceState: Bundle?) {
        setToolbarTitle("学生详情")
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        // Both extras are cast without checks, so the caller must supply an Enrollment under
        // "studentShip" and a Clazz under "clazz", or this line throws.
        studentShip = intent.getSerializableExtra("studentShip") as Enrollment
        clazz = intent.getSerializableExtra("clazz") as Clazz
        this.student = studentShip.student

        val avatarUrl = student.avatarUrl

        // 防止延迟加载时生命周期已经退出
        if (avatarUrl != null && !isActivityDestroyed()) {
            runOnUiThread {
                Glide.with(this).load(avatarUrl)
                    .apply(RequestOptions().dontAnimate())
                    .into(avatarImageView)
            }
        }

        userCodeTextView.text = student.usercode
        nameTextView.text = student.name
        // Keeps the placeholder text when no birthday is stored; otherwise the date is formatted
        // with the Chinese date pattern.
        var birthday = "未设置"
        if (student.birthday != null) {
            birthday = DateFormatUtils.formatDate(student.birthday!!, DateFormatUtils.chineseDatePattern)
        }
        birthdayTextView.text = birthday
        sexTextView.text = student.genderText

        // The VIP icon is tinted with the warning colour only while the membership has not
        // expired; an expired member keeps the icon's default look.
        if (!student.memberExpired) {
            vipIconImageView.setColorFilter(ContextCompat.getColor(this, R.color.warning), PorterDuff.Mode.SRC_IN)
        }
        this.joinAtTextView.text = DateFormatUtils.formatDate(studentShip.joinedAt, DateFormatUtils.chineseDatePattern)

        setupActions()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the result code is checked, not requestCode. With the update code, the extras must
        // hold a "student" Member, which replaces the field and refreshes the shown name.
        if (resultCode == StudentListActivity.getUpdateResultCode()) {
            student = data!!.extras!!["student"] as Member
            nameTextView.text = student.name
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private object ResetPasswordCancelListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            di.dismiss()
        }
    }

    private object RemoveStudentCancelListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            di.dismiss()
        }
    }

    /**
     * Back always reports the update result with the current student, so a rename made on the
     * child screen reaches the caller even though nothing is saved here.
     */
    override fun onBackPressed() {
        val data = Intent()
        data.putExtra("student", student)
        setResult(StudentListActivity.getUpdateResultCode(), data)
        super.onBackPressed()
    }

}
