/*
 * Runs a two-step unbind-phone screen: first request an SMS code, then submit that code to unbind
 * the number. sendUnbindSms disables the send button and sends an SMS confirmation request that
 * carries any stored captcha. On success it stores the returned token and starts a resend
 * countdown. A captcha-required error opens a dialog, and confirming it clicks the send button
 * again with the entered code. submitPhoneUpdate needs a non-blank code and a stored token before
 * it sends the unbind request, and on success it updates the session account. Local and server
 * field errors share formErrors, which showFormErrors renders.
 */
package com.ll100.leaf.ui.common.account

import android.app.AlertDialog
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.metadata.Version
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Token
import com.ll100.leaf.request.PhoneUnbindRequest
import com.ll100.leaf.request.SmsConfirmationRequest
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.CaptchaErrorObject
import com.ll100.leaf.client.ClientCaptchaRequiredException
import com.ll100.leaf.client.ClientRequestInvalidException
import com.ll100.leaf.client.ClientUnauthorizedException
import com.ll100.leaf.model2.ErrorCollector
import com.ll100.leaf.ui.common.testable.ErrorMessageView
import com.ll100.leaf.utils.ColorUtils
import com.ll100.leaf.utils.KeyboardUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import viewbinding.bindView
import java.util.concurrent.TimeUnit

@Version(R.layout.activity_user_unbind_phone)
class UnbindPhoneActivity : AccountActivity(), View.OnFocusChangeListener {
	val changePhoneSMSButton: TextView by bindView(R.id.user_change_phone_sms_button)
	val changePhoneSMSEditText: TextInputEditText by bindView(R.id.user_change_phone_sms_edittext)
	val changePhoneSubmitButton: Button by bindView(R.id.user_change_phone_submit_button)
	val changePhoneCurrentTextView: TextView by bindView(R.id.user_change_phone_current_textview)
	val smsLayout: TextInputLayout by bindView(R.id.sms_input_layout)
	val errorMessageView: ErrorMessageView by bindView(R.id.error_message_view)

	/**
	 * Holds messages keyed by field name; a server validation failure replaces it outright.
	 */
	var formErrors = ErrorCollector()
	/**
	 * Set only by a successful send; validateSmsCode treats null as "no code requested yet".
	 */
	private var unbindResponse: Token? = null
	/**
	 * Set from a captcha-required error and cleared on every send failure, so a retry only carries
	 * the key the latest dialog provided.
	 */
	private var captchaKey: String? = null
	private var captchaCode: String? = null

	private fun sendUnbindSms() {
		disableSendButton()
		buildUnbindSmsRequest()
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe({
				unbindResponse = it
				startResendCountdown()
			}, {
				// If the server asks for a captcha again, showCaptchaDialog sets a fresh key after
				// this reset.
				captchaKey = null
				enableSendButton()
				// Captcha and unauthorized errors are consumed by the helper; anything else is
				// shown here.
				if (!handleCaptchaOrUnauthorized(it)) {
					showError(it)
				}
			})
	}

	private fun buildUnbindSmsRequest(): Observable<Token> {
		val smsRequest = SmsConfirmationRequest()
		smsRequest.setPath()
		smsRequest.setCaptcha(captchaKey, captchaCode)
		smsRequest.setType("unbinding")
		return request(smsRequest)
	}

	private fun showCaptchaDialog(captcha: CaptchaErrorObject) {
		captchaKey = captcha.captchaKey
		val imageUrl = captcha.captchaImageUrl
		enableSendButton()

		val builder = AlertDialog.Builder(this)
		val dialogView = layoutInflater.inflate(R.layout.dialog_captcha, null)
		builder.setTitle("填写验证码").setView(dialogView).setNegativeButton("取消") { _, _ ->
			dismissDialog()
		}.setPositiveButton("确认") { _, _ ->
			val text = dialogView.findViewById<EditText>(R.id.captcha_edit_text)!!
			captchaCode = text.text.toString()
			dismissDialog()
			// Clicking runs sendUnbindSms through the listener set in onSessionReady, so the
			// resend carries both captchaKey and captchaCode.
			changePhoneSMSButton.callOnClick()
		}

		val captchaImage = dialogView.findViewById<ImageView>(R.id.captcha_imagecodes_image)!!
		// The image load is skipped once the activity is destroyed, but the dialog is still shown.
		if (!isActivityDestroyed()) {
			Glide.with(this).load(imageUrl).into(captchaImage)
		}
		showBuilderDialog(builder)
	}

	/**
	 * Returns true when the error was fully handled, so the caller shows no second message.
	 */
	private fun handleCaptchaOrUnauthorized(throwable: Throwable): Boolean {
		when (throwable) {
			is ClientCaptchaRequiredException -> {
				showCaptchaDialog(throwable.captchaError)
				return true
			}
			is ClientUnauthorizedException -> {
				showError(throwable)
				return true
			}
			else -> return false
		}
	}

	private fun submitPhoneUpdate() {
		val smsAnswer = changePhoneSMSEditText.text.toString()
		formErrors.clear()
		if (!validateSmsCode()) {
			showFormErrors()
			return
		}

		showProgressDialog("正在更新手机号码...")
		val phoneUnbindRequest = PhoneUnbindRequest()
		phoneUnbindRequest.prepare()
		phoneUnbindRequest.setSmsConfirmationAnswer(smsAnswer)

		request(phoneUnbindRequest)
			.observeOn(AndroidSchedulers.mainThread())
			.doFinally { dismissDialog() }
			.subscribe({

				userSession.updateAccount(it)
				onBackPressed()

			}, {
				// Server field errors replace formErrors so showFormErrors can attach them to the
				// SMS input layout.
				if (it is ClientRequestInvalidException) {
					formErrors = it.errors
					showFormErrors()
				}
			})

	}

	private fun validateSmsCode(): Boolean {
		formErrors.clear()

		if (changePhoneSMSEditText.text.isNullOrBlank()) {
			formErrors.add("sms_confirmation_answer", "不能为空", "验证码不能为空")
		}

		if (unbindResponse == null) {
			formErrors.add("sms_confirmation_answer", "请获取验证码", "请获取验证码")
		}

		// Both checks write under the same key, so a blank code with no token yields two messages.
		return !formErrors.isNotEmpty()
	}


	private fun startResendCountdown() {
		val countdownSeconds = 60
		// interval emits 0, 1, 2… one per second, starting after the first second; takeUntil
		// passes the item that matches and then completes. The label therefore counts from 60,
		// item 61 arrives at about 62 s, and completion resets the button.
		Observable.interval(1, TimeUnit.SECONDS)
			.takeUntil { it > countdownSeconds }
			.observeOn(AndroidSchedulers.mainThread())
			.doOnComplete { enableSendButton() }
			.subscribe({ second ->
				changePhoneSMSButton.text = "重新发送(${countdownSeconds - second})"
			}, {
				// 倒计时出错时不做处理
			})
	}

	private fun disableSendButton() {
		changePhoneSMSButton.isEnabled = false
		changePhoneSMSButton.text = "发送中..."
	}

	private fun enableSendButton() {
		changePhoneSMSButton.isEnabled = true
		changePhoneSMSButton.text = "获取验证码"
	}

	fun showFormErrors() {
		errorMessageView.visibility = View.VISIBLE

		// Maps each server field key to the layout that shows its error; only the SMS field is
		// mapped.
		val inputLayouts = hashMapOf(
			"sms_confirmation_answer" to smsLayout,
			)
		errorMessageView.showMessages(formErrors.fullMessage(inputLayouts.keys.toList()))

		for ((key, layout) in inputLayouts) {
			// Clearing first removes a stale error when the key no longer fails.
			layout.error = null
			if (formErrors.hasError(key)) {
				// Only the first message for the key appears under the field; the banner shows all
				// of them.
				layout.error = formErrors.errors[key]?.first().toString()
				layout.clearFocus()
			}
		}
	}

	override fun onSessionReady(savedInstanceState: Bundle?) {
		setToolbarTitle("解除绑定")
		val user = requireAccount()

		val phone = user.phone
		// Masks indices 3–6, e.g. 13812345678 becomes 138****5678; replaceRange needs at least 7
		// characters.
		changePhoneCurrentTextView.text = if (phone == null) {
			"请输入手机号"
		} else {
			"${phone.replaceRange(3, 7, "****")} (已绑定)"
		}
		changePhoneSubmitButton.background.setColorFilter(ColorUtils.getPrimaryColor(this), PorterDuff.Mode.SRC_OVER)

		setStatusBarColor(ContextCompat.getColor(this, R.color.white))

		changePhoneSMSButton.setOnClickListener { sendUnbindSms() }
		changePhoneSubmitButton.setOnClickListener {
			errorMessageView.visibility = View.GONE
			submitPhoneUpdate()
		}
		// The activity's onFocusChange shows the keyboard on focus and hides it on blur.
		changePhoneSMSEditText.onFocusChangeListener = this
	}

	override fun onFocusChange(v: View, hasFocus: Boolean) {
		if (!hasFocus) {
			hideKeyboard()
		} else {
			// The cast holds because this listener is registered only on the SMS
			// TextInputEditText.
			KeyboardUtils.showKeyboard(v as TextInputEditText)
		}
	}
}
