/*
 * Lets the user change their password. The three fields are first checked locally for blanks and
 * then sent in a PasswordRequest. Errors from either step go into the shared errors collector,
 * which showErrors renders in a banner and on each field. onSessionReady wires up the button and
 * the focus handling. When the account has no phone, it first opens BindPhoneActivity for a
 * result, and any result other than RESULT_OK closes this screen. A successful save closes the
 * loading dialog and goes back.
 */
package com.ll100.leaf.ui.common.account

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.core.content.ContextCompat
import app.metadata.Version
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.ClientRequestInvalidException
import com.ll100.leaf.model2.ErrorCollector
import com.ll100.leaf.request.PasswordRequest
import com.ll100.leaf.ui.common.testable.ErrorMessageView
import com.ll100.leaf.utils.ColorUtils
import com.ll100.leaf.utils.KeyboardUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import viewbinding.bindView
import org.jetbrains.anko.internals.AnkoInternals

@Version(R.layout.activity_user_password)
class UserPasswordActivity : AccountActivity(), View.OnFocusChangeListener {

  companion object {
    /**
     * Intent action set on the BindPhoneActivity launch in redirectIfPhoneMissing.
     */
    var actionNeedBindPhone = "action_need_bind_phone"
  }

  val changePasswordCurrentEditText: TextInputEditText by bindView(R.id.user_change_password_current_et)
  val currentPasswordLayout: TextInputLayout by bindView(R.id.current_password_layout)
  val changePasswordEditText: TextInputEditText by bindView(R.id.user_change_password_et)
  val newPasswordLayout: TextInputLayout by bindView(R.id.new_password_layout)
  val submitButton: Button by bindView(R.id.submit_button)
  val changePasswordConfirmationEditText: TextInputEditText by bindView(R.id.user_change_password_confirmation_et)
  val confirmPasswordLayout: TextInputLayout by bindView(R.id.confirm_new_password_layout)
  val errorMessageView: ErrorMessageView by bindView(R.id.error_message_view)
  /**
   * Replaced wholesale by the server's collector on an invalid-request error, so showErrors shows
   * whichever check ran last.
   */
  var errors: ErrorCollector = ErrorCollector()

  private fun validateInputs(): Boolean {
    errors.clear()
    if (changePasswordCurrentEditText.getText().isNullOrBlank()) {
      errors.add("current_password", "不能为空", "旧密码不能为空")
    }
    if (changePasswordEditText.getText().isNullOrBlank()) {
      errors.add("password", "不能为空", "新密码不能为空")
    }
    if (changePasswordConfirmationEditText.getText().isNullOrBlank()) {
      errors.add("password_confirmation", "不能为空", "确认新密码不能为空")
    }
    // True only when none of the three fields is blank.
    return !errors.isNotEmpty()
  }

  private fun dismissLoadingAndGoBack() {
    dismissDialog()
    // onBackPressed is posted to the UI thread; dismissDialog also runs again from the request's
    // doFinally.
    runOnUiThread { onBackPressed() }
  }

  fun submitPasswordChange() {
    val currentPassword = changePasswordCurrentEditText.getText().toString()
    val password = changePasswordEditText.getText().toString()
    val passwordConfirmation = changePasswordConfirmationEditText.getText().toString()
    // Hides any earlier banner; showErrors makes it visible again if this attempt fails.
    errorMessageView.visibility = View.GONE
    if (!validateInputs()) {
      showErrors()
      return
    }
    showProgressDialog("正在保存")
    var request = PasswordRequest()
    request.setPasswordPath()
    request.setCurrentPassword(currentPassword)
    request.setPassword(password)
    request.setPasswordConfirmation(passwordConfirmation)
    // Results are observed on the main thread so the callbacks can touch views. doFinally closes
    // the progress dialog on both success and failure. Only ClientRequestInvalidException errors
    // are shown to the user; other errors just close the dialog.
    request(request)
      .observeOn(AndroidSchedulers.mainThread())
      .doFinally { dismissDialog() }
      .subscribe({ dismissLoadingAndGoBack() },
        { throwable ->
          if (throwable is ClientRequestInvalidException) {
            errors = throwable.errors
            showErrors()
          }
        })
  }

  override fun onSessionReady(savedInstanceState: Bundle?) {
    setToolbarTitle("修改密码")
    setStatusBarColor(ContextCompat.getColor(this, R.color.white))
    submitButton.getBackground().setColorFilter(ColorUtils.getPrimaryColor(this), PorterDuff.Mode.SRC_OVER)
    submitButton.setOnClickListener { submitPasswordChange() }
    // Starts BindPhoneActivity with request code 0 when the account has no phone; onActivityResult
    // then finishes this screen unless the result is RESULT_OK.
    redirectIfPhoneMissing()
    for (editText in listOf(changePasswordCurrentEditText, changePasswordEditText, changePasswordConfirmationEditText)) {
      editText.onFocusChangeListener = this
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // The request code is not checked; every result is handled the same way.
    if (resultCode != RESULT_OK) {
      finish()
    }
  }

  override fun onFocusChange(v: View, hasFocus: Boolean) {
    if (!hasFocus) {
      hideKeyboard()
    } else {
      // The cast holds because only the three TextInputEditText fields are given this listener in
      // onSessionReady.
      KeyboardUtils.showKeyboard(v as TextInputEditText)
    }
  }

  fun showErrors() {
    errorMessageView.visibility = View.VISIBLE
    // Keys match the ones validateInputs adds, so local errors and server errors land on the same
    // layouts.
    val errorFields = hashMapOf(
      "current_password" to currentPasswordLayout,
      "password" to newPasswordLayout,
      "password_confirmation" to confirmPasswordLayout
    )
    // The banner lists full messages for these three keys only.
    errorMessageView.showMessages(errors.fullMessage(errorFields.keys.toList()))

    errorFields.forEach { entry ->
      entry.value.error = null
      if (errors.hasError(entry.key)) {
        // Only the first message for a field is shown on its layout.
        val errorList = errors.errors[entry.key] as ArrayList<String>?
        var errorMessage = errorList?.first()
        entry.value.error = errorMessage.toString()
        entry.value.clearFocus()
      }
    }
  }

  fun redirectIfPhoneMissing() {
    // Both null and blank count as a missing phone.
    if (requireAccount().phone.isNullOrBlank()) {
      val intent = AnkoInternals.createIntent(this, BindPhoneActivity::class.java, arrayOf())
      intent.action = actionNeedBindPhone
      startActivityForResult(intent, 0)
    }
  }
}
