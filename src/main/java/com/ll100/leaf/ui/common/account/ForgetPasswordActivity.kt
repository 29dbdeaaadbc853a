/*
 * Runs a two-step forgotten-password flow. First the user enters a phone number and asks for an
 * SMS code. Then they submit that code, and the reset value that comes back is passed on to
 * ResetPasswordActivity. requestSmsCode checks the input, sends the SMS request and stores the
 * returned Token in smsConfirmation, which submitResetRequest needs before it sends anything. When
 * the server asks for a captcha, the captcha dialog stores captchaId and captchaCode and clicks
 * the SMS button again, so the next SMS request carries them.
 */
package com.ll100.leaf.ui.common.account

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import app.metadata.Version
import com.bumptech.glide.Glide
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AppActivity
import com.ll100.leaf.client.CaptchaErrorObject
import com.ll100.leaf.client.ClientCaptchaRequiredException
import com.ll100.leaf.client.ClientRequestInvalidException
import com.ll100.leaf.client.ClientUnauthorizedException
import com.ll100.leaf.client.ForgetPasswordResetRequest
import com.ll100.leaf.model.Token
import com.ll100.leaf.request.ForgetPasswordSmsRequest
import com.ll100.leaf.model2.ErrorCollector
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate
import org.jetbrains.anko.intentFor
import viewbinding.bindView
import java.util.concurrent.TimeUnit

@Version(R.layout.activity_forget_password)
class ForgetPasswordActivity : AppActivity() {
    val phoneEditText: EditText by bindView(R.id.user_forget_password_phone)
    val resetPasswordSmsButton: Button by bindView(R.id.user_forget_password_sms_button)
    val resetPasswordSmsEditText: EditText by bindView(R.id.user_forget_password_sms_edittext)
    val resetPasswordSubmitButton: Button by bindView(R.id.user_forget_password_submit_button)

    lateinit var phone: String
    /**
     * Comes from the server's captcha error and goes with each later SMS request; it is cleared
     * when an SMS request fails, before the error handler may set it again.
     */
    var captchaId: String? = null
    var captchaCode: String? = null
    /**
     * Token from a successful SMS request; submitResetRequest stops while it is null, and it goes
     * with the reset request.
     */
    var smsConfirmation: Token? = null
    /**
     * Replaced with the server's collector on ClientRequestInvalidException, so later clear()
     * calls act on that instance.
     */
    var errors: ErrorCollector = ErrorCollector()

    override fun onSessionReady(savedInstanceState: Bundle?) {
        setToolbarTitle("忘记密码")

        resetPasswordSmsButton.setOnClickListener {
            requestSmsCode()
        }

        resetPasswordSubmitButton.setOnClickListener {
            submitResetRequest()
        }
    }

    private fun requestSmsCode() {
        // The button is disabled before the input check so repeated taps can't start a second
        // request. Each early return and failure path enables it again; on success it stays
        // disabled until the countdown completes.
        disableSmsButton()

        errors.clear()
        if (phoneEditText.text.isNullOrBlank()) {
            errors.add("unconfirmed_phone", "不能为空字符", "手机号不能为空字符")
        }

        if (errors.isNotEmpty()) {
            showInputErrors()
            enableSmsButton()
            return
        }

        phone = phoneEditText.text.toString()

        requestResetSms(phone)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                smsConfirmation = it
                startSmsCountdown()
            }, {
                // Cleared before handleRequestError so an old captcha key is not sent again; if
                // the server asks for a captcha again, showCaptchaDialog sets a new one.
                captchaId = null
                enableSmsButton()

                // handleRequestError returns false only for exceptions it does not handle, and
                // those fall back to the general error display.
                if (!handleRequestError(it)) {
                    showError(it)
                }
            })
    }

    fun disableSmsButton() {
        resetPasswordSmsButton.isEnabled = false
        resetPasswordSmsButton.text = "发送中..."
    }

    fun enableSmsButton() {
        resetPasswordSmsButton.isEnabled = true
        resetPasswordSmsButton.text = "获取验证码"
    }

    fun showInputErrors() {
        // Only one field is marked at a time, and the phone field comes first; the first message
        // stored under the key becomes the field error.
        if (errors.hasError("unconfirmed_phone")) {
            phoneEditText.requestFocus()
            phoneEditText.error = errors.errors["unconfirmed_phone"]?.first().toString()
        } else if (errors.hasError("sms_confirmation_answer")) {
            resetPasswordSmsEditText.requestFocus()
            resetPasswordSmsEditText.error = errors.errors["sms_confirmation_answer"]?.first().toString()
        }
    }

    /**
     * interval emits 0 after one second, so the label starts at 60 and drops by one each second.
     * takeUntil lets through the first value above 60 and then completes, and completion enables
     * the button again.
     */
    private fun startSmsCountdown() {
        // Ticks once a second until the 60-second resend delay has passed
        Observable.interval(1, TimeUnit.SECONDS)
            .takeUntil(object : Predicate<Long> {
                override fun test(t: Long): Boolean {
                    return t > 60
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete(object : Action {
                override fun run() {
                    enableSmsButton()
                }
            })
            .subscribe(object : Consumer<Long> {
                override fun accept(t: Long) {
                    resetPasswordSmsButton.text = "重新发送(" + (60 - t) + ")"
                }
            }, object : Consumer<Throwable> {
                override fun accept(t: Throwable?) {
                    // ignore
                }
            })
    }

    private fun submitResetRequest() {
        // A token exists only after a successful SMS request, so this blocks submitting before a
        // code was sent.
        if (smsConfirmation == null) {
            alertDialog("请输入正确信息!")
            return
        }

        if (!validateInputs()) {
            showInputErrors()
            return
        }

        showProgressDialog("正在请求修改密码...")
        resetPasswordSubmitButton.isEnabled = false

        // Only the SMS token and the typed answer are sent; the phone field is checked but is not
        // part of this request.
        val forgetPasswordResetRequest = ForgetPasswordResetRequest()
        forgetPasswordResetRequest.withForgetPasswordPath()
        forgetPasswordResetRequest.withSmsToken(smsConfirmation!!)
        forgetPasswordResetRequest.withSmsConfirmationAnswer(resetPasswordSmsEditText.text.toString())
        request(forgetPasswordResetRequest)
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate(object : Action {
                override fun run() {
                    resetPasswordSubmitButton.isEnabled = true
                }
            })
            .subscribe({
                dismissDialog()

                startActivity(
                    intentFor<ResetPasswordActivity>("resetPassword" to it.resetPassword)
                )
                finish()
            }, {
                dismissDialog()
                if (it is ClientRequestInvalidException) {
                    // Server field errors replace the local collector so showInputErrors can mark
                    // the phone or code field.
                    errors = it.errors
                    showInputErrors()
                } else {
                    showError(it)
                }
            })
    }

    private fun validateInputs(): Boolean {
        errors.clear()
        if (phoneEditText.text.isNullOrBlank()) {
            errors.add("unconfirmed_phone", "不能为空字符", "手机号不能为空字符")
        }

        if (resetPasswordSmsEditText.text.isNullOrBlank()) {
            errors.add("sms_confirmation_answer", "不能为空字符", "验证码不能为空字符")
        }

        // True when neither field has an error; for example, a blank code with a filled phone adds
        // one entry and returns false.
        return !errors.isNotEmpty()
    }

    fun requestResetSms(phone: String): Observable<Token> {
        val forgetPasswordSmsRequest = ForgetPasswordSmsRequest()
        forgetPasswordSmsRequest.useSmsPath()
        // Both captcha values are null until a captcha dialog has been answered; after that, the
        // same values go with later requests.
        forgetPasswordSmsRequest.setCaptcha(captchaId, captchaCode)
        forgetPasswordSmsRequest.setPhone(phone)
        forgetPasswordSmsRequest.setForgetPasswordType()

        return request<Token>(forgetPasswordSmsRequest)
    }

    private fun handleRequestError(throwable: Throwable): Boolean {
        // Returns true when the error has been handled here, so the caller skips its general
        // showError.
        if (throwable is ClientCaptchaRequiredException) {
            showCaptchaDialog(throwable.captchaError)
            return true
        } else if (throwable is ClientUnauthorizedException) {
            showError(throwable)
            return true
        } else if (throwable is ClientRequestInvalidException) {
            errors = throwable.errors
            showInputErrors()

            return true
        } else {
            return false
        }
    }

    private fun showCaptchaDialog(captchaError: CaptchaErrorObject) {
        captchaId = captchaError.captchaKey
        val captchaImageUrl = captchaError.captchaImageUrl
        // Enables the button again so that callOnClick from the dialog's positive button can run
        // the SMS request handler.
        enableSmsButton()

        val builder = AlertDialog.Builder(this)
        val dialogLayout = layoutInflater.inflate(R.layout.dialog_captcha, null)

        builder.setTitle("填写验证码")
        builder.setView(dialogLayout)
        builder.setNegativeButton("取消", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                dismissDialog()
            }
        })
        builder.setPositiveButton("确认", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                val captchaEditText = dialogLayout.findViewById<EditText>(R.id.captcha_edit_text)!!
                captchaCode = captchaEditText.text.toString()
                dismissDialog()
                // Running the click handler again repeats the input check and sends a new SMS
                // request, now carrying captchaId and captchaCode.
                resetPasswordSmsButton.callOnClick()
            }
        })

        val captchaImageView = dialogLayout.findViewById<ImageView>(R.id.captcha_imagecodes_image)!!
        // The image is not loaded once the activity is destroyed, because Glide.with does not
        // accept a destroyed activity.
        if (!isActivityDestroyed()) {
            Glide.with(this).load(captchaImageUrl).into(captchaImageView)
        }
        showBuilderDialog(builder)
    }
}
