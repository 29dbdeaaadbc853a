/*
 * Lets the user change their display name. onSessionReady fills the field with the current display
 * name and wires the submit button to submitName. submitName rejects blank input locally, shows a
 * progress dialog, and sends a profile request with the new nickname. On success, onUserSaved
 * dismisses the dialog, updates the session account and leaves the screen. Validation errors live
 * in formErrors under the "names" key, and showNameErrors renders them.
 */
package com.ll100.leaf.ui.common.account

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import app.metadata.Version
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.model.User
import com.ll100.leaf.request.ProfileRequest
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model2.ErrorCollector
import com.ll100.leaf.ui.common.testable.ErrorMessageView
import com.ll100.leaf.utils.ColorUtils
import com.ll100.leaf.utils.KeyboardUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import viewbinding.bindView

@Version(R.layout.activity_user_name)
class UserNameActivity : AccountActivity() {

	val changeNameEditText: TextInputEditText by bindView(R.id.user_change_name_et)
	val submitButton: MaterialButton by bindView(R.id.submit_button)
	val inputLayout: TextInputLayout by bindView(R.id.text_input_layout)
	val errorMessageView: ErrorMessageView by bindView(R.id.error_message_view)
	private var formErrors: ErrorCollector = ErrorCollector()


	/**
	 * Reached only from the success branch of submitName; the error branch calls showError
	 * instead.
	 */
	private fun onUserSaved(user: User) {
		dismissDialog()
		userSession.updateAccount(user)
		runOnUiThread {
			onBackPressed()
		}
	}

	private fun showNameErrors() {
		errorMessageView.visibility = View.VISIBLE
		// The banner lists every "names" message, while the input layout shows only the first.
		errorMessageView.showMessages(formErrors.fullMessage(listOf("names")))
		if (formErrors.hasError("names")) {
			// Focus is requested and then cleared, so the focus listener from onSessionReady ends
			// on its hide-keyboard branch.
			changeNameEditText.requestFocus()
			inputLayout.error = formErrors.errors["names"]?.first().toString()
			inputLayout.editText!!.clearFocus()
			inputLayout.clearFocus()
		}
	}

	private fun validateName(): Boolean {
		formErrors.clear()

		if (changeNameEditText.text.isNullOrBlank()) {
			formErrors.add("names", "不能为空", "姓名不能为空")
		}
		// Returns true only when nothing was added, i.e. the field holds a non-whitespace
		// character.
		return !formErrors.isNotEmpty()
	}

	override fun onSessionReady(savedInstanceState: Bundle?) {
		val user = requireAccount()
		setToolbarTitle("修改昵称")
		submitButton.background.setColorFilter(ColorUtils.getPrimaryColor(this), PorterDuff.Mode.SRC_OVER)
		changeNameEditText.setText(user.displayName)

		setStatusBarColor(ContextCompat.getColor(this, R.color.white))

		submitButton.setOnClickListener {
			submitName()
		}

		changeNameEditText.setOnFocusChangeListener { view, hasFocus ->
			if (!hasFocus) {
				hideKeyboard()
			} else {
				KeyboardUtils.showKeyboard(view as TextInputEditText)
			}
		}
	}

	fun submitName() {
		// Hides the banner left by an earlier attempt before validating again.
		errorMessageView.visibility = View.GONE
		if (!validateName()) {
			showNameErrors()
			return
		}
		showProgressDialog("正在保存")

		val profileRequest = ProfileRequest()
		profileRequest.setProfilePath()
		// The text is sent as typed, without trimming; only fully blank input was rejected.
		profileRequest.setNickname(changeNameEditText.text.toString())

		request(profileRequest)
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe({
				onUserSaved(it)
			}, {
				showError(it)
			})
	}
}
