/*
 * Signs a user in with a username, password and authorization code. submit() first runs
 * validateInput(); if that fails, showErrors() displays the messages from the shared
 * ErrorCollector. Otherwise submit() sends an access-token request, stores the session and token,
 * fetches the account, logs it in and loads default subjects. The errorFields map ties error keys
 * to field layouts and is filled only in onSessionReady.
 */
package com.ll100.leaf.ui.common.account

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import app.metadata.Version
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.request.AccessTokenRequest
import com.ll100.leaf.model2.ErrorCollector
import com.ll100.leaf.ui.common.testable.ErrorMessageView
import com.ll100.leaf.utils.KeyboardUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import viewbinding.bindView

@Version(R.layout.activity_session_auth_code)
class SessionAuthcodeActivity : AccountVerificationActivity(), View.OnFocusChangeListener {

    val nameLayout: TextInputLayout by bindView(R.id.session_name_layout)
    val nameEditText: TextInputEditText by bindView(R.id.session_name_et)
    val passwordLayout: TextInputLayout by bindView(R.id.session_password_layout)
    val passwordEditText: TextInputEditText by bindView(R.id.session_password_et)
    val authcodeLayout: TextInputLayout by bindView(R.id.session_authcode_layout)
    val authcodeEditText: TextInputEditText by bindView(R.id.session_authcode_et)
    val errorMessageView: ErrorMessageView by bindView(R.id.error_message_view)
    val submitButton: MaterialButton by bindView(R.id.submit_button)
    /**
     * Collects messages keyed by field name; validateInput clears and refills it on each submit,
     * and showErrors reads it.
     */
    private val errors = ErrorCollector()
    /**
     * Maps error keys to the layouts that show them, so its keys must match those passed to
     * errors.add; it is replaced in onSessionReady.
     */
    private var errorFields = hashMapOf<String, TextInputLayout>()

    private fun submit() {
        // Hides any message left from an earlier attempt before validating again.
        errorMessageView.visibility = View.GONE

        if (!validateInput()) {
            showErrors()
            return
        }

        // Clears inline errors left by a failed validation so a passing form shows no stale
        // messages.
        for ((_, layout) in errorFields) {
            layout.error = null
            layout.clearFocus()
        }
        showProgressDialog("正在登录")
        // Disabled to prevent duplicate requests; doFinally re-enables it whether the chain
        // succeeds or fails.
        submitButton.isEnabled = false

        val req = AccessTokenRequest()
        req.useAccessTokenPath()
        req.setLogin(nameEditText.text.toString())
        req.setPassword(passwordEditText.text.toString())
        req.setAuthcode(authcodeEditText.text.toString())

        request(req)
            .flatMap {
                // The session and token are stored before the account is fetched, and the session
                // is read again in the success handler to pick the upgrade flow.
                session = it
                tokenHolder.setToken(it)
                fetchAccount()
            }
            .flatMap {
                account = it
                userSession.login(it)
                userSession.subjects.requestDefault()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                submitButton.isEnabled = true
            }
            .subscribe({
                // Accounts that need an upgrade stay on this screen: without a phone number the
                // user must bind one, otherwise an SMS check follows.
                if (session.requireUpgrade) {
                    if (account.phone.isNullOrEmpty()) {
                        showBindPhoneDialog()
                    } else {
                        showSmsVerificationDialog()
                    }
                } else {
                    val intent = Intent()
                    intent.putExtra("account", account)
                    setResult(requestCode, intent)
                    finish()
                }
            }, {
                showError(it)
            })
    }

    /**
     * Returns true only when nothing was recorded; a blank or whitespace-only username or password
     * each adds one entry, and the authcode is not checked here.
     */
    private fun validateInput(): Boolean {
        errors.clear()
        val username = nameEditText.text
        if (username.isNullOrBlank()) {
            errors.add("username", "不能为空", "用户名不能为空")
        }
        val password = passwordEditText.text
        if (password.isNullOrBlank()) {
            errors.add("password", "不能为空", "密码不能为空")
        }
        return !errors.isNotEmpty()
    }

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        setToolbarTitle("授权码登录")

        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        submitButton.setOnClickListener {
            submit()
        }

        errorFields = hashMapOf("username" to nameLayout, "password" to passwordLayout, "authcode" to authcodeLayout)
        listOf(nameEditText, passwordEditText, authcodeEditText).forEach {
            it.onFocusChangeListener = this
        }
    }

    fun showErrors() {
        errorMessageView.visibility = View.VISIBLE
        errorMessageView.showMessages(errors.fullMessage(errorFields.keys.toList()))

        // Each layout is reset first so a field corrected since the last attempt loses its old
        // error; a failing field shows only its first message.
        for ((key, layout) in errorFields) {
            layout.error = null
            if (errors.hasError(key)) {
                layout.error = errors.errors[key]?.first().toString()
                layout.clearFocus()
            }
        }
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (!hasFocus) {
            hideKeyboard()
        } else {
            // The cast holds because only the three edit texts registered in onSessionReady use
            // this listener.
            KeyboardUtils.showKeyboard(v as TextInputEditText)
        }
    }

}
