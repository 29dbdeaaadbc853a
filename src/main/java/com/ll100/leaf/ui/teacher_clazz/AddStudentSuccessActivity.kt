package com.ll100.leaf.ui.teacher_clazz

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.v3.model.Student

@c.l.a.a_2(R.layout.activity_add_student_success)
class AddStudentSuccessActivity : AccountActivity() {

    lateinit var student: Student

    val nameTextView: TextView by e.a_2.g(this, R.id.add_student_success_name)
    val passworkTextView: TextView by e.a_2.g(this, R.id.add_student_success_pwd)
    val authcodeTextView: TextView by e.a_2.g(this, R.id.add_student_success_authcode)

    override fun onSessionReady(bundle: Bundle?) {
        setToolbarTitle("新建学生")
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        // Throws if the "student" extra is missing or is not a Student.
        student = intent.getSerializableExtra("student") as Student
        nameTextView.text = student.name
        passworkTextView.text = student.authcode
        authcodeTextView.text = student.authcode
    }

    /**
     * Returns the student with AddStudentActivity's result code. This is the only path here that
     * sets a result, so both screens close together.
     */
    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("student", student)
        setResult(AddStudentActivity.resultCode, intent)
        super.onBackPressed()
    }
}
