/*
 * Lets the user set a new password, using a token passed in the launching intent. A click on the
 * submit button runs submit, which first checks locally that both fields are non-blank and then
 * sends the token, password and confirmation as a ResetPasswordRequest. Local and server
 * validation errors both go into the shared errors collector, and showFirstError shows the first
 * one on its field; success closes the screen.
 */
package com.ll100.leaf.ui.common.account

import android.annotation.SuppressLint
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.ClientRequestInvalidException
import com.ll100.leaf.client.ResetPasswordRequest
import com.ll100.leaf.model2.ErrorCollector
import com.ll100.leaf.model2.AccessToken as ResetPassword
import io.reactivex.android.schedulers.AndroidSchedulers
import viewbinding.bindView

@Version(R.layout.activity_reset_password)
class ResetPasswordActivity : AccountActivity() {
    val forgetPasswordChangePasswordNew: EditText by bindView(R.id.user_forget_password_change_password_new)
    val forgetPasswordChangePasswordRepeat: EditText by bindView(R.id.user_forget_password_change_password_repeat)
    val forgetPasswordChangeSubmitButton: Button by bindView(R.id.user_forget_password_change_submit_button)

    /**
     * Holds field errors keyed by "password" and "password_confirmation"; validateInputs clears
     * and refills it, and a server validation failure replaces it outright.
     */
    var errors: ErrorCollector = ErrorCollector()

    @SuppressLint("CheckResult")
    private fun submit() {
        // The launching intent must put an AccessToken under "resetPassword", otherwise this cast
        // throws, even before the inputs are checked.
        val resetPassword = intent.getSerializableExtra("resetPassword") as ResetPassword
        val newPassword = forgetPasswordChangePasswordNew.text.toString()
        val newPasswordRepeat = forgetPasswordChangePasswordRepeat.text.toString()
        if (!validateInputs()) {
            showFirstError()
            return
        }

        val req = ResetPasswordRequest()
        req.setPath()
        req.withToken(resetPassword)
        req.withPassword(newPassword)
        req.withPasswordConfirmation(newPasswordRepeat)

        // Results are observed on the main thread because finishing, setting field errors and
        // showing the toast all touch the UI; doAfterTerminate dismisses the dialog after both
        // success and error.
        request(req)
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate { dismissDialog() }
            .subscribe({
                finish()
            }) {
                // Only validation errors replace the collector and are shown on a field; other
                // failures are shown as a toast.
                if (it is ClientRequestInvalidException) {
                    errors = it.errors
                    showFirstError()
                } else {
                    Toast.makeText(this, it.message ?: it.toString(), Toast.LENGTH_SHORT).show()
                }
            }
    }

    /**
     * Returns true only when both fields hold non-whitespace text; a new password of three spaces
     * adds a "password" error and returns false.
     */
    private fun validateInputs(): Boolean {
        errors.clear()

        val newPassword = forgetPasswordChangePasswordNew.text
        val newPasswordRepeat = forgetPasswordChangePasswordRepeat.text
        if (newPassword.isNullOrBlank()) {
            errors.add("password", "不能为空字符", "新密码不能为空字符")
        }

        if (newPasswordRepeat.isNullOrBlank()) {
            errors.add("password_confirmation", "不能为空字符", "确认新密码不能为空字符")
        }

        return !errors.isNotEmpty()
    }

    fun showFirstError() {
        // "password" is checked first, so when both fields are blank only the new-password field
        // gets focus and an error.
        if (errors.hasError("password")) {
            forgetPasswordChangePasswordNew.requestFocus()
            forgetPasswordChangePasswordNew.error = errors.errors["password"]?.first().toString()
        } else if (errors.hasError("password_confirmation")) {
            forgetPasswordChangePasswordRepeat.requestFocus()
            forgetPasswordChangePasswordRepeat.error = errors.errors["password_confirmation"]?.first().toString()
        }
    }

    override fun onSessionReady(state: Bundle?) {
        setToolbarTitle("重置密码")
        forgetPasswordChangeSubmitButton.setOnClickListener { submit() }
    }
}
