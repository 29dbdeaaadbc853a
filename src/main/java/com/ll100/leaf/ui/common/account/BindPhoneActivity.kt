/*
 * Lets the signed-in user bind a phone number in two steps: an SMS request for the typed number
 * returns a Token kept in session, then submit sends that token with the SMS answer and phone and,
 * on success, updates the user session's account and finishes with RESULT_OK. A captcha-required
 * error opens a dialog whose confirm button clicks the SMS button again, so the retry carries the
 * captcha key and text. Client-side validation and server field errors both go into the shared
 * errors collector, which showFieldErrors renders. After a code is sent, a countdown relabels the
 * SMS button until it is re-enabled. When a phone is already bound, a menu action leads to
 * UnbindPhoneActivity, sometimes behind a typed confirmation. onSessionReady must run before any
 * handler, since it sets account and the listeners.
 */
package com.ll100.leaf.ui.common.account

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.metadata.Version
import com.bumptech.glide.Glide
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.CaptchaErrorObject
import com.ll100.leaf.client.ClientCaptchaRequiredException
import com.ll100.leaf.client.ClientRequestInvalidException
import com.ll100.leaf.client.ClientUnauthorizedException
import com.ll100.leaf.model.Token
import com.ll100.leaf.model.User
import com.ll100.leaf.request.PhoneUpdateRequest
import com.ll100.leaf.request.SmsConfirmationRequest
import com.ll100.leaf.model2.ErrorCollector
import com.ll100.leaf.ui.common.testable.ErrorMessageView
import com.ll100.leaf.utils.ColorUtils
import com.ll100.leaf.utils.KeyboardUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate
import viewbinding.bindView
import java.util.concurrent.TimeUnit

@Version(R.layout.activity_user_phone)
class BindPhoneActivity : AccountActivity(), View.OnFocusChangeListener {
  /**
   * Set from requireAccount() in onSessionReady; the header, the unbind menu and the unbind dialog
   * all read it.
   */
  private lateinit var account: User
  /**
   * Text typed in the captcha dialog; it stays set after a failed request, unlike captchaToken.
   */
  private var captchaText: String? = null
  /**
   * Key of the last captcha challenge; it is sent with the next SMS request and cleared when that
   * request fails.
   */
  private var captchaToken: String? = null
  /**
   * Token from a successful SMS request; submitBinding needs it, and while it is null validation
   * reports that a code must be fetched.
   */
  private var session: Token? = null
  /**
   * Only changes the header text shown in onSessionReady.
   */
  private var fromAccountSecurity = false

  val changePhoneCurrentTextView by bindView<TextView>(R.id.user_change_phone_current_textview)
  val changePhoneSMSButton by bindView<TextView>(R.id.user_change_phone_sms_button)
  val changePhoneSMSEditText by bindView<TextInputEditText>(R.id.user_change_phone_sms_edittext)
  val changePhonePhoneEditText by bindView<TextInputEditText>(R.id.user_change_phone_phone_edittext)
  val changePhoneSubmitButton by bindView<Button>(R.id.user_change_phone_submit_button)
  val phoneLayout by bindView<TextInputLayout>(R.id.phone_input_layout)
  val smsLayout by bindView<TextInputLayout>(R.id.sms_input_layout)
  val errorMessageView by bindView<ErrorMessageView>(R.id.error_message_view)
  /**
   * Shared by both validators and the error handlers; showFieldErrors renders whatever it holds at
   * the time.
   */
  var errors: ErrorCollector = ErrorCollector()

  /**
   * Finishing here means Back from the unbind screen does not return to this one.
   */
  private fun redirectToUnbind() {
    val intent = Intent(this, UnbindPhoneActivity::class.java)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)

    startActivity(intent)

    finish()
  }

  /**
   * The button is disabled first so repeated taps cannot send twice; it is re-enabled on a
   * validation failure or a request error, but on success it stays disabled until the countdown
   * completes.
   */
  private fun requestSmsCode() {
    disableSmsButton()

    if (!validatePhone()) {
      showFieldErrors()
      enableSmsButton()
      return
    }

    buildBindingRequest(changePhonePhoneEditText.text.toString())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(
          Consumer { result ->
            session = result
            startCountdown()
          },
          Consumer { error ->
            captchaToken = null
            enableSmsButton()
            // Errors that are handled here already have their own UI; any other error falls back
            // to showError.
            if (!handleRequestError(error)) {
              showError(error)
            }
          }
        )
  }

  /**
   * Nothing is sent until the returned Observable is subscribed; the captcha values are read at
   * build time.
   */
  private fun buildBindingRequest(phoneNumber: String): Observable<Token> {
    val request = SmsConfirmationRequest()

    request.setPath()
    request.setCaptcha(captchaToken, captchaText)
    request.setType("binding")
    request.setPhone(phoneNumber)

    return super.request(request)
  }

  /**
   * The positive button stores the typed text and clicks the SMS button, which runs requestSmsCode
   * again with both captcha values set.
   */
  private fun showCaptchaDialog(captchaError: CaptchaErrorObject) {
    captchaToken = captchaError.captchaKey
    val imageUrl = captchaError.captchaImageUrl
    val builder = AlertDialog.Builder(this)
    val dialogView = layoutInflater.inflate(R.layout.dialog_captcha, null)

    builder.setTitle("填写验证码")
    builder.setView(dialogView)

    builder.setNegativeButton("取消") {_, _ ->
      dismissDialog()
    }

    builder.setPositiveButton("确认") { _, _ ->
      val captcha: EditText = dialogView.findViewById(R.id.captcha_edit_text)!!
      captchaText = captcha.text.toString()
      dismissDialog()
      changePhoneSMSButton.callOnClick()
    }

    val captchaImageView = dialogView.findViewById<ImageView>(R.id.captcha_imagecodes_image)!!

    // Glide.with fails for a destroyed activity, so in that case the image load is skipped.
    if (!isActivityDestroyed()) {
      Glide.with(this)
        .load(imageUrl)
        .into(captchaImageView)
    }

    showBuilderDialog(builder)
  }

  /**
   * Returns true when the error has already been shown by this method, so the caller does not show
   * it twice.
   */
  private fun handleRequestError(error: Throwable): Boolean {
    if (error is ClientCaptchaRequiredException) {
      showCaptchaDialog(error.captchaError)

      return true
    } else if (error is ClientUnauthorizedException) {
      showError(error)

      return true
    } else if (error is ClientRequestInvalidException) {
      // Replaces the collector with the server's field errors, so the local ones are discarded.
      errors = error.errors
      showFieldErrors()

      return true
    }

    return false
  }

  /**
   * If the account requires a phone, the user must type the red hint text before redirecting;
   * otherwise the redirect happens directly.
   */
  private fun showUnbindDialog() {
    if (account.phoneRequired) {
      val builder = AlertDialog.Builder(this)
      val dialogView = layoutInflater.inflate(R.layout.dialog_unbind_phone, null)
      val hintSpan = SpannableString("确定无法登陆")

      builder.setTitle("填写验证码")
      builder.setView(dialogView)

      val spannableString = SpannableStringBuilder("解绑手机号之后无法登陆, 请输入 \"")

      hintSpan.setSpan(ForegroundColorSpan(Color.RED), 0, hintSpan.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

      spannableString.append(hintSpan)
      spannableString.append("\" 进行解绑")

      val unbindTextView = dialogView.findViewById<TextView>(R.id.unbind_text_view)!!
      unbindTextView.text = spannableString

      builder.setNegativeButton("取消") {_, _ ->
        dismissDialog()
      }

      builder.setPositiveButton("确认") { _, _ ->
        val captcha: EditText = dialogView.findViewById(R.id.unbind_edit_text)!!
        // This is an exact string comparison, so any extra space or other difference counts as a
        // mismatch.
        if (captcha.text.toString() == hintSpan.toString()) {
          dismissDialog()
          redirectToUnbind()
        } else {
          showMessage("解绑信息输入有误!")
        }
      }

      showBuilderDialog(builder)
    } else {
      redirectToUnbind()
    }
  }

  /**
   * Validation runs before the progress dialog, so invalid input never shows it.
   */
  private fun submitBinding() {
    if (!validatePhoneAndSms()) {
      showFieldErrors()
      return
    }

    showProgressDialog("正在更新手机号码...")

    val request = PhoneUpdateRequest()

    request.prepare()

    // Safe to assert because validatePhoneAndSms fails while session is null.
    request.setTokenId(session!!.token)
    request.setSmsConfirmationAnswer(changePhoneSMSEditText.text.toString())
    request.setUnconfirmedPhone(changePhonePhoneEditText.text.toString())

    // doFinally closes the progress dialog on both success and error.
    super.request(request).observeOn(AndroidSchedulers.mainThread()).doFinally{
        dismissDialog()
    }.subscribe(
        Consumer { user ->
          userSession.updateAccount(user)

          setResult(Activity.RESULT_OK)
          finish()
        },
        Consumer { error ->
          if (error is ClientRequestInvalidException) {
            errors = error.errors
            showFieldErrors()
          }
        }
      )
  }

  /**
   * All three checks run, so every problem is reported at once; for example, a blank code with no
   * session gives two entries under sms_confirmation_answer.
   */
  private fun validatePhoneAndSms(): Boolean {
    errors.clear()

    if (changePhonePhoneEditText.text.isNullOrBlank()) {
      errors.add("unconfirmed_phone", "不能为空", "手机号不能为空")
    }

    if (changePhoneSMSEditText.text.isNullOrBlank()){
      errors.add("sms_confirmation_answer", "不能为空", "验证码不能为空")
    }

    if (session == null) {
      errors.add("sms_confirmation_answer", "请获取验证码", "请获取验证码")
    }

    return !errors.isNotEmpty()
  }

  /**
   * Checks only that the number is non-blank; the server judges its format.
   */
  private fun validatePhone(): Boolean {
    errors.clear()

    if (changePhonePhoneEditText.text.isNullOrBlank()) {
      errors.add("unconfirmed_phone", "不能为空", "手机号不能为空")
    }

    return !errors.isNotEmpty()
  }

  /**
   * Ticks 0, 1, 2… arrive one second apart, starting after one second, and show 60 - tick, so the
   * first label reads 60. takeUntil passes tick 61 and then completes, and doOnComplete
   * immediately resets the label and enables the button.
   */
  private fun startCountdown() {
    Observable.interval(1, TimeUnit.SECONDS)
      .takeUntil(SecondLimitCheck)
      .observeOn(AndroidSchedulers.mainThread())
      .doOnComplete {
          enableSmsButton()
      }
      .subscribe (
          Consumer {
            changePhoneSMSButton.text = "重新发送(${60 - it})"
          },
          ErrorIgnoringConsumer()
        )
  }

  private fun disableSmsButton() {
    changePhoneSMSButton.isEnabled = false
    changePhoneSMSButton.text = "发送中..."
  }

  private fun enableSmsButton() {
    changePhoneSMSButton.isEnabled = true
    changePhoneSMSButton.text = "获取验证码"
  }

  /**
   * True once the tick index exceeds 60, which ends the countdown.
   */
  private object SecondLimitCheck : Predicate<Long>  {
    override fun test(second: Long): Boolean {
      return second > 60
    }
  }

  /**
   * Errors from the countdown stream are swallowed.
   */
  private class ErrorIgnoringConsumer() : Consumer<Throwable> {
    override fun accept(t: Throwable) {
    }
  }

  /**
   * The summary covers only the two keys mapped below; each layout's error is cleared first, so
   * stale messages vanish when a field becomes valid.
   */
  fun showFieldErrors() {

    errorMessageView.visibility = View.VISIBLE

    val fieldSets = hashMapOf(
      "unconfirmed_phone" to phoneLayout,
      "sms_confirmation_answer" to smsLayout,
    )
    errorMessageView.showMessages(errors.fullMessage(fieldSets.keys.toList()))

    for (entry in fieldSets) {
      entry.value.error = null
      if (errors.hasError(entry.key)) {
        // Each field shows only its first message.
        entry.value.error = errors.errors[entry.key]?.first().toString()
        entry.value.clearFocus()
      }
    }
  }

  /**
   * The header masks characters 3 through 6, for example 13812345678 becomes 138****5678.
   */
  override fun onSessionReady(savedInstanceState: Bundle?) {
    setToolbarTitle("手机号")
    account = requireAccount()
    changePhoneCurrentTextView.text =
      if (account.phone.isNullOrBlank()) "请输入手机号" else "您已绑定号码: " + account.phone!!.replaceRange(3, 7, "****")

    setStatusBarColor(ContextCompat.getColor(this, R.color.white))

    changePhoneSubmitButton.background.setColorFilter(ColorUtils.getPrimaryColor(this), PorterDuff.Mode.SRC_OVER)

    changePhoneSMSButton.setOnClickListener {
      errorMessageView.visibility = View.GONE
      requestSmsCode()
    }
    changePhoneSubmitButton.setOnClickListener {
      errorMessageView.visibility = View.GONE
      submitBinding()
    }

    // The intent must carry extras; a phoneNumber extra pre-fills the field and sends a code at
    // once.
    val unionPhone = intent.extras!!.getString("phoneNumber")
    if (unionPhone != null) {
      errorMessageView.visibility = View.GONE
      changePhonePhoneEditText.setText(unionPhone)
      requestSmsCode()
    }

    // This check runs after the masked-number text is set, so it overrides it.
    fromAccountSecurity = intent.action == UserPasswordActivity.actionNeedBindPhone

    if (fromAccountSecurity) {
      changePhoneCurrentTextView.text = "为了账户安全, 请先绑定手机"
    }

    // Unbinding is offered only when a phone is already bound.
    if (!account.phone.isNullOrBlank()) {
      setMenuAction("解除绑定") {
        showUnbindDialog()
      }
    }

    listOf(changePhoneSMSEditText, changePhonePhoneEditText).forEach { it.onFocusChangeListener = this@BindPhoneActivity }
  }

  /**
   * The cast holds because only the two TextInputEditText fields register this listener.
   */
  override fun onFocusChange(v: View, hasFocus: Boolean) {
    if (! hasFocus) {
      hideKeyboard()
    } else {
      KeyboardUtils.showKeyboard(v as TextInputEditText)
    }
  }
}
