/*
 * Runs a phone-number sign-up screen in two stages: first getting and verifying an SMS code, then
 * submitting the registration. Tapping the SMS button fetches a RegistrationUser for the typed
 * phone, reusing it while the phone is unchanged. It then sends an SMS verification that carries
 * any captcha key and code, and on success starts a countdown on the button. A captcha-required
 * error opens a dialog whose confirm button stores the typed code and taps the SMS button again,
 * which retries the whole chain. Submitting needs the stored user, and a successful registration
 * closes the activity.
 */
package com.ll100.leaf.ui.common.account

import android.app.AlertDialog
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.ll100.bang_talk.R
import com.ll100.leaf.base.LeafActivity
import com.ll100.leaf.client.ClientCaptchaRequiredException
import com.ll100.leaf.client.ClientUnauthorizedException
import com.ll100.leaf.client.SmsCodeRequest
import com.ll100.leaf.client.RegisterRequest
import com.ll100.leaf.client.SmsVerifyRequest
import com.ll100.leaf.model.RegistrationUser
import com.ll100.leaf.utils.UrlOpener

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate

import java.util.concurrent.TimeUnit

import viewbinding.bindView

@app.metadata.Version(R.layout.activity_register)
class RegistrationActivity : LeafActivity() {

  /**
   * Set by the first step of the SMS chain. verifySmsCode reads its smsConfirmation, and
   * submitRegistration refuses to run while it is null.
   */
  private var user: RegistrationUser? = null
  /**
   * Filled from a captcha-required error and cleared whenever the SMS chain fails, before the
   * error handler may set a fresh one.
   */
  private var captchaKey: String? = null
  /**
   * Typed into the captcha dialog and sent with captchaKey on the next verification attempt.
   */
  private var captchaCode: String? = null

  val nameEditText by bindView<EditText>(R.id.user_register_name)
  val passwordEditText by bindView<EditText>(R.id.user_register_password)
  val confirmPasswordEditText by bindView<EditText>(R.id.user_register_confirm_password)
  val agreementTextView by bindView<TextView>(R.id.user_register_user_agreement)
  val privacyTextView by bindView<TextView>(R.id.user_register_privacy)
  val phoneEditText by bindView<EditText>(R.id.user_register_phone)
  val registrationSmsButton by bindView<Button>(R.id.user_register_sms_button)
  val registrationSubmitButton by bindView<Button>(R.id.user_register_submit_button)
  val registrationSmsEditText by bindView<EditText>(R.id.user_register_sms_edit_text)

  override fun setupViews(bundle: Bundle?) {
    setToolbarTitle("快速注册")

    agreementTextView.setOnClickListener {
      UrlOpener.openUrl(this, "https://vendor.example/agreement")
    }

    privacyTextView.setOnClickListener {
      UrlOpener.openUrl(this, "https://vendor.example/privacy")
    }

    registrationSmsButton.setOnClickListener {
      sendSmsCode()
    }

    registrationSubmitButton.setOnClickListener {
      submitRegistration()
    }
  }

  private fun sendSmsCode() {
    disableSmsButton()
    // flatMap runs verifySmsCode only after requestUnconfirmedUser has emitted, so user is already
    // stored when it is dereferenced there.
    requestUnconfirmedUser().flatMap { verifySmsCode() }
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({ startSmsCountdown() }, {
        // Cleared before handleCaptchaError runs. A new captcha error then supplies a fresh key,
        // while any other failure leaves none behind.
        captchaKey = null
        resetSmsButton()
        if (!handleCaptchaError(it)) {
          handleError(it)
        }
      })
  }

  private fun requestUnconfirmedUser(): Observable<out Any> {
    val phone = phoneEditText.text.toString()
    val currentUser = user
    // The phone matches the last fetched user, as on a captcha retry. A dummy 0 is emitted so the
    // chain moves on without requesting a new SMS code.
    if (currentUser?.unconfirmedPhone == phone) {
      return Observable.just(0)
    }
    val smsCodeRequest = SmsCodeRequest()
    smsCodeRequest.prepare()
    smsCodeRequest.phone(phone)
    return invokeRequestBackground(smsCodeRequest).map { user = it }
  }

  private fun submitRegistration() {
    if (user == null) {
      showMessage("请先使用验证码进行验证!")
      return
    }

    showProgressDialog("正在注册...")
    val phone = phoneEditText.text.toString()
    val name = nameEditText.text.toString()
    val password = passwordEditText.text.toString()
    val confirmPassword = confirmPasswordEditText.text.toString()
    val smsCode = registrationSmsEditText.text.toString()

    val registerRequest = RegisterRequest()
    registerRequest.prepare()
    registerRequest.phone(phone)
    registerRequest.password(password)
    registerRequest.passwordConfirmation(confirmPassword)
    registerRequest.name(name)
    registerRequest.code(smsCode)
    invokeRequestBackground(registerRequest).observeOn(AndroidSchedulers.mainThread()).subscribe({ finish() }, { handleError(it) })
  }

  private fun verifySmsCode(): Observable<String> {
    val smsVerifyRequest = SmsVerifyRequest()
    smsVerifyRequest.prepare()
    smsVerifyRequest.captcha(captchaKey, captchaCode)
    // Both non-null assertions rely on requestUnconfirmedUser having stored a user whose
    // smsConfirmation is set.
    smsVerifyRequest.smsConfirmation(user!!.smsConfirmation!!)
    return invokeRequestBackground(smsVerifyRequest)
  }

  private fun showCaptchaDialog(data: Map<String, String>) {
    captchaKey = data["captcha-key"]
    val imageUrl = data["captcha-image-url"]
    resetSmsButton()

    val builder = AlertDialog.Builder(this)
    val dialog = layoutInflater.inflate(R.layout.dialog_captcha, null)
    builder.setTitle("填写验证码")
    builder.setView(dialog)
    builder.setNegativeButton("取消") { _, _ -> hideDialog() }
    builder.setPositiveButton("确认") { _, _ ->
      val captchaEditText = dialog.findViewById<EditText>(R.id.captcha_edit_text)!!
      captchaCode = captchaEditText.text.toString()
      hideDialog()
      // Re-runs sendSmsCode, now with both captchaKey and captchaCode filled in.
      registrationSmsButton.callOnClick()
    }

    val captchaImageView = dialog.findViewById<ImageView>(R.id.captcha_imagecodes_image)!!
    // Skips image loading through Glide once the activity has been destroyed.
    if (!isActivityDestroyed()) Glide.with(this)
      .load(imageUrl)
      .into(captchaImageView)

    presentDialog(builder)
  }

  private fun handleCaptchaError(err: Throwable): Boolean =
    when (err) {
      is ClientCaptchaRequiredException -> {
        showCaptchaDialog(err.captchaParams())
        true
      }
      is ClientUnauthorizedException -> {
        handleError(err)
        true
      }
      else -> false
    }

  // Counts down on the button once per second and restores it when the count is over
  private fun startSmsCountdown() {
    // interval emits 0, 1, 2, … one second apart, so the label reads 60, then 59, and so on.
    // takeUntil completes the stream once a value above 60 arrives, and doFinally then restores
    // the button.
    Observable.interval(1, TimeUnit.SECONDS)
      .takeUntil(SecondsLimitFilter)
      .observeOn(AndroidSchedulers.mainThread())
      .doFinally { resetSmsButton() }
      .subscribe({ second -> registrationSmsButton.text = "重新发送(${60 - second})" }, IgnoreErrorConsumer)
  }

  private fun resetSmsButton() {
    registrationSmsButton.isEnabled = true
    registrationSmsButton.text = "验证"
  }

  private object SecondsLimitFilter : Predicate<Long> {
    override fun test(second: Long): Boolean = second > 60
  }

  private object IgnoreErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) { }
  }

  /**
   * Blocks repeat taps while the SMS chain runs. Either the error path or the end of the countdown
   * calls resetSmsButton to undo it.
   */
  fun disableSmsButton() {
    registrationSmsButton.isEnabled = false
    registrationSmsButton.text = "发送中..."
  }

}
