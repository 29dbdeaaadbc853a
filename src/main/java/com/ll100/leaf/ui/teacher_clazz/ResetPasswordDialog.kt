/*
 * Dialog without a title bar that shows a student's usercode next to the new password from a
 * PasswordUpdate, closed through its cancel text.
 */
package com.ll100.leaf.ui.teacher_clazz

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.widget.TextView
import com.jakewharton.rxbinding2.view.RxView
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Member
import com.ll100.leaf.model.PasswordUpdate
import viewbinding.bindView

class ResetPasswordDialog(context: Context, private val student: Member, private val password: PasswordUpdate) :
    Dialog(context) {

    val cancelTextView: TextView by bindView(R.id.reset_password_cancel_text)

    val nameTextView: TextView by bindView(R.id.reset_password_name)

    val passwordTextView: TextView by bindView(R.id.reset_password_pwd)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_reset_password)

        // Each click on the cancel text cancels the dialog, which also dismisses it.
        RxView.clicks(cancelTextView).subscribe {
            cancel()
        }

        nameTextView.text = student.usercode
        passwordTextView.text = password.password
    }
}
