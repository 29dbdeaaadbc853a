/*
 * The screen shown after a student is created. It reads the Member from the "student" extra and
 * fills three text views from it. When the user leaves by back, it hands the same student back
 * under AddStudentActivity's result code.
 */
package com.ll100.leaf.ui.teacher_clazz

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.Member
import viewbinding.bindView
import app.metadata.Version

@Version(R.layout.activity_add_student_success)
class AddStudentSuccessActivity : AccountActivity() {

    lateinit var student: Member

    val nameTextView: TextView by bindView(R.id.add_student_success_name)
    val passwordTextView: TextView by bindView(R.id.add_student_success_pwd)
    val authcodeTextView: TextView by bindView(R.id.add_student_success_authcode)

    override fun onSessionReady(bundle: Bundle?) {
        setToolbarTitle("新建学生")
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        // The cast throws if the extra is missing or is not a Member.
        student = intent.getSerializableExtra("student") as Member
        nameTextView.text = student.name
        passwordTextView.text = student.authcode
        authcodeTextView.text = student.authcode
    }

    /**
     * Sets result 101 with the student before the normal back handling, so AddStudentActivity
     * passes it on and also closes.
     */
    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("student", student)
        setResult(AddStudentActivity.resultCode, intent)
        super.onBackPressed()
    }
}
