/*
 * Runs the account security checks that gate entry to the main screen: confirming the account's
 * phone with an SMS code, or binding a new phone. Each dialog's SMS button goes through sendSms,
 * which stores the returned token and starts a countdown on the button. A captcha-required error
 * opens a captcha dialog instead, and its confirm button clicks the SMS button again, so the retry
 * carries the captcha key and code. Both confirm paths end in onLoginSuccess, which records an
 * event and opens the student or teacher main activity. Set account before opening either dialog,
 * and let sendSms succeed before bindPhone runs.
 */
package com.ll100.leaf.ui.common.account

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AppActivity
import com.ll100.leaf.client.ClientCaptchaRequiredException
import com.ll100.leaf.client.ClientUnauthorizedException
import com.ll100.leaf.model.Credentials2
import com.ll100.leaf.model.Token
import com.ll100.leaf.model.User
import com.ll100.leaf.request.AccountRequest
import com.ll100.leaf.request.AccountUpgradeRequest
import com.ll100.leaf.request.PhoneUpdateRequest
import com.ll100.leaf.request.SmsConfirmationRequest
import com.ll100.leaf.ui.common.StudentMainActivity
import com.ll100.leaf.ui.common.TeacherMainActivity
import com.ll100.leaf.client.CaptchaErrorObject
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import org.jetbrains.anko.intentFor
import java.util.concurrent.TimeUnit

open class AccountVerificationActivity : AppActivity() {
    /**
     * Must be assigned before showSmsVerificationDialog, bindPhone or onLoginSuccess run, or
     * Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var account: User
    lateinit var session: Credentials2
    /**
     * Filled from the captcha dialog and sent with every later SMS request; stays null until a
     * captcha has been answered.
     */
    var captchaCode: String? = null
    var captchaKey: String? = null
    /**
     * Set only by a successful sendSms; bindPhone reads it, so the SMS must have been sent first.
     */
    lateinit var smsToken: Token

    // Counts the SMS button down once per second and re-enables it when the countdown ends
    private fun startCountdown(button: Button) {
        // takeUntil passes on the tick that satisfies the predicate and then completes, which
        // triggers doOnComplete and re-enables the button.
        Observable
                .interval(1, TimeUnit.SECONDS)
                .takeUntil(CountdownTimeoutPredicate)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete { enableSmsButton(button) }
                .subscribe(
                        CountdownConsumer(button),
                        ErrorIgnoringConsumer
                )
    }

    private fun disableSmsButton(button: Button) {
        button.isEnabled = false
        button.text = "\u53d1\u9001\u4e2d..."
    }

    private fun enableSmsButton(button: Button) {
        button.isEnabled = true
        button.text = "\u83b7\u53d6\u9a8c\u8bc1\u7801"
    }

    /**
     * The captcha key and code go along as they currently stand, so the first attempt sends nulls
     * and a retry after the captcha dialog sends the answer.
     */
    private fun requestSmsCode(phone: String, type: String): Observable<Token> {
        val req = SmsConfirmationRequest()
        req.setPath()
        req.setCaptcha(this.captchaKey, this.captchaCode)
        req.setPhone(phone)
        req.setType(type)
        return request(req)
    }

    fun showCaptchaDialog(captchaError: CaptchaErrorObject, smsButton: Button) {
        this.captchaKey = captchaError.captchaKey
        val imageUrl = captchaError.captchaImageUrl
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        val captchaView = layoutInflater.inflate(R.layout.dialog_captcha, null)
        builder.setTitle("\u586b\u5199\u9a8c\u8bc1\u7801")
        builder.setView(captchaView)
        builder.setNegativeButton("\u53d6\u6d88") { _, _ -> dismissDialog() }

        builder.setPositiveButton("\u786e\u8ba4") { _, _ ->
            val smsCode = (captchaView.findViewById<View>(R.id.captcha_edit_text) as EditText).text.toString()
            this.captchaCode = smsCode
            dismissDialog()
            // Replays the SMS button's listener, so sendSms runs again with the captcha now
            // stored.
            smsButton.callOnClick()
        }

        val imageView = captchaView.findViewById<View>(R.id.captcha_imagecodes_image) as ImageView
        // Skips the image load once the activity is destroyed, since Glide cannot bind to a dead
        // activity.
        if (!isActivityDestroyed()) {
            Glide.with(this).load(imageUrl).into(imageView)
        }

        showBuilderDialog(builder)
    }

    /**
     * Open so subclasses can swap the bind flow; sends SMS codes of type "binding" to whatever
     * number the user typed.
     */
    open fun showBindPhoneDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        val bindPhoneView = layoutInflater.inflate(R.layout.dialog_bind_phone, null)
        builder.setMessage("\u60a8\u7684\u8d26\u6237\u5b58\u5728\u5b89\u5168\u98ce\u9669, \u8bf7\u5148\u7ed1\u5b9a\u624b\u673a\u53f7")
        builder.setView(bindPhoneView)

        val smsButton = bindPhoneView.findViewById<View>(R.id.user_phone_bind_sms_button) as Button
        val phoneEditText = bindPhoneView.findViewById<View>(R.id.bind_phone_edit_text) as EditText
        smsButton.setOnClickListener {
            val phoneText= phoneEditText.text

            // An empty number shows a prompt and sends nothing.
            if (phoneText.isNullOrBlank()) {
                Toast.makeText(this@AccountVerificationActivity, "\u8bf7\u5148\u8f93\u5165\u624b\u673a\u53f7", Toast.LENGTH_SHORT).show()
            } else {
                sendSms(smsButton, phoneEditText.text.toString(), "binding")
            }
        }

        builder.setNegativeButton("\u53d6\u6d88") { _, _ -> dismissDialog() }

        builder.setPositiveButton("\u786e\u8ba4") { _, _ ->
            val editText = bindPhoneView.findViewById<View>(R.id.bind_edit_text) as EditText
            // bindPhone returns true only when the code field is empty, so the dialog is dismissed
            // after a request was sent and not when input was missing.
            if (!bindPhone(editText, phoneEditText.text.toString())) {
                dismissDialog()
            }
        }

        showBuilderDialog(builder)
    }

    fun showSmsVerificationDialog() {
        val builder = AlertDialog.Builder(this)
        val exitAppView = layoutInflater.inflate(R.layout.dialog_sms_verification, null)
        builder.setMessage("\u60a8\u7684\u8d26\u6237\u5b58\u5728\u5b89\u5168\u98ce\u9669, \u6211\u4eec\u9700\u8981\u9a8c\u8bc1\u60a8\u7684\u624b\u673a\u53f7\u7801\u4ee5\u786e\u4fdd\u60a8\u7684\u8d26\u6237\u5b89\u5168")
        builder.setView(exitAppView)

        val smsButton = exitAppView.findViewById<View>(R.id.user_forget_password_sms_button) as Button
        smsButton.setOnClickListener {
            sendSms(smsButton, (account.phone!!).toString(), "upgrade")
        }
        // The first SMS goes out as soon as the dialog is built, without a click; account.phone
        // must be non-null or the !! throws.
        runOnUiThread {
            sendSms(smsButton, (account.phone!!).toString(), "upgrade")
        }

        builder.setNegativeButton("\u53d6\u6d88") { _, _ -> dismissDialog() }

        builder.setPositiveButton("\u786e\u8ba4") { _, _ ->
            val editText = exitAppView.findViewById<View>(R.id.captcha_edit_text) as EditText
            verifyCaptchaSession(editText)
            dismissDialog()
        }

        showBuilderDialog(builder)
    }

    /**
     * Returns true when the error was handled here (captcha prompt or unauthorized message) and
     * false so the caller shows a generic error.
     */
    fun handleSmsError(e: Throwable, smsButton: Button): Boolean = when (e) {
        is ClientCaptchaRequiredException -> {
            showCaptchaDialog(e.captchaError, smsButton)
            true
        }
        is ClientUnauthorizedException -> {
            showError(e)
            true
        }
        else -> {
            false
        }
    }

    /**
     * Same return convention as bindPhone: true means the code was blank and nothing was sent.
     */
    fun verifyCaptchaSession(editText: EditText): Boolean {
        if (editText.text.isNullOrBlank()) {
            Toast.makeText(this, "\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801", Toast.LENGTH_SHORT).show()
            return true
        }

        this.verifyCaptcha(editText.text.toString())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        Consumer {
                            // The verified credentials are stored, with the upgrade flag cleared,
                            // before navigation, so the saved token no longer asks for an upgrade.
                            it.requireUpgrade = false
                            this.session = it
                            tokenHolder.setToken(this.session)
                            onLoginSuccess(account)
                        },
                        Consumer {
                            showError(it)
                        }
                )
        return false
    }

    fun bindPhone(editText: EditText, phone: String): Boolean {
        if (editText.text.isNullOrBlank()) {
            Toast.makeText(this, "\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801", Toast.LENGTH_SHORT).show()
            return true
        }

        val req = PhoneUpdateRequest()
        // The request combines the token from the last SMS, the typed code and the new phone
        // number.
        req.prepare()
        req.setTokenId(this.smsToken.token)
        req.setSmsConfirmationAnswer(editText.text.toString())
        req.setUnconfirmedPhone(phone)
        this.request(req)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { dismissDialog() }
                .subscribe(
                        Consumer {
                            dismissDialog()
                            // Updates the in-memory account and saves it through userSession, so
                            // later screens see the new phone.
                            account.phone = phone
                            userSession.updateAccount(account)
                            onLoginSuccess(account)
                        },
                        Consumer {
                            showError(it)
                        }
                )
        return false
    }

    /**
     * Picks the student or teacher main screen from account.isStudent, starts it only when
     * analytics reports no main activity running yet, and finishes this activity either way.
     */
    fun navigateToMain(account: User) {
        if (account.isStudent) {
            if (!mainApp.analytics.isMainActivityStarted()) {
                val intent = intentFor<StudentMainActivity>()
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
            }
            finish()
        } else {
            if (!mainApp.analytics.isMainActivityStarted()) {
                val intent = intentFor<TeacherMainActivity>()
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
            }
            finish()
        }
    }

    fun sendSms(smsButton: Button, phone: String, type: String) {
        // The button stays disabled until the countdown completes or the request fails.
        disableSmsButton(smsButton)
        this.requestSmsCode(phone, type)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        Consumer {
                        this.smsToken = it
                        startCountdown(smsButton)
                    },
                        Consumer {
                        // Cleared before handleSmsError, which can store a new key from a captcha
                        // error; reversing the order would wipe that new key.
                        this.captchaKey = null
                        enableSmsButton(smsButton)

                        if (!handleSmsError(it, smsButton)) {
                            showError(it)
                        }
                    }
                )
    }

    open fun fetchAccount(): Observable<User> {
        val req = AccountRequest()
        req.setAccountPath()
        return request(req)
    }

    fun verifyCaptcha(answer: String): Observable<Credentials2> {
        // The progress dialog appears when this is called, before the caller subscribes.
        showProgressDialog("\u6b63\u5728\u9a8c\u8bc1, \u8bf7\u7a0d\u540e")

        val req = AccountUpgradeRequest()
        req.prepare()
        req.setSmsConfirmationAnswer(answer)

        return request(req)
    }

    /**
     * Any open dialog is closed before the event is tracked and navigation starts.
     */
    fun onLoginSuccess(account: User) {
        dismissDialog()
        mixpanel.trackEvent("\u7528\u6237\u767b\u9646", account)
        navigateToMain(account)
    }

    companion object {

        val requestCode = 101
    }
}
