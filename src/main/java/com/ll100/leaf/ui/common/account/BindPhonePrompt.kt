/*
 * Asks a user whose account has no phone number to bind one, at most once per calendar day. An
 * implementer supplies onBindPhoneRequired. promptBindPhoneIfNeeded checks the account's phone and
 * the date stored in the session, records today, and then calls that hook. showBindPhoneDialog is
 * a ready-made dialog that can be shown from the hook; it passes a typed number on to
 * BindPhoneActivity.
 */
package com.ll100.leaf.ui.common.account

import android.app.AlertDialog
import android.content.Intent
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.base.AccountSession
import com.ll100.leaf.model.User
import org.joda.time.DateTime
import java.text.SimpleDateFormat

interface BindPhonePrompt {

    fun onBindPhoneRequired(activity: AccountActivity)

    fun promptBindPhoneIfNeeded(activity: AccountActivity, account: User) {
      if (account.phone != null) return
      var session = activity.userSession
      if (!hasPromptedToday(session)) {
        // The date is stored before the hook runs, so a second call later the same day finds it in
        // hasPromptedToday and returns without prompting again.
        session.bindPhoneCheckDate.set(DateTime.now().toDate())
        onBindPhoneRequired(activity)
      }
    }

    /**
     * Compares only the yyyyMMdd text, so a prompt at 23:59 and a check at 00:01 the next day
     * count as different days; a null stored date counts as never prompted.
     */
    private fun hasPromptedToday(session: AccountSession): Boolean {
      val formatter = SimpleDateFormat("yyyyMMdd")
      if (session.bindPhoneCheckDate.get() != null) {
        val promptedDate = session.bindPhoneCheckDate.get()!!
        return formatter.format(promptedDate) == formatter.format(DateTime.now().toDate())
      }
      return false
    }

    fun showBindPhoneDialog(activity: AccountActivity) {
      val alertDialog = AlertDialog.Builder(activity).create()
      val layoutInflater = activity.getLayoutInflater()
      val dialogView = layoutInflater.inflate(R.layout.dialog_ask_bind_phone, null)
      alertDialog.setView(dialogView)
      // Back presses and outside taps do not close the dialog; only the ignore button or a bind
      // click with non-empty text dismisses it.
      alertDialog.setCancelable(false)
      val ignoreButton = dialogView.findViewById<TextView>(R.id.ignore_button)!!
      val bindPhoneButton = dialogView.findViewById<MaterialButton>(R.id.notice_dialog_dismiss_button)!!
      val phoneLayout: TextInputLayout = dialogView.findViewById(R.id.phone_layout)!!
      val phoneEditText: TextInputEditText = dialogView.findViewById(R.id.user_change_password_current_et)!!

      phoneEditText.requestFocus()
      ignoreButton.setOnClickListener {
        alertDialog.dismiss()
      }

      bindPhoneButton.setOnClickListener {
        var phone = phoneEditText.text?.toString()
        phoneLayout.error = null
        // Only emptiness is checked here; the text is passed unchanged under the phoneNumber
        // extra, with no format check.
        if (!phone.isNullOrEmpty()) {
          var intent = Intent(activity, BindPhoneActivity::class.java)
          intent.putExtra("phoneNumber", phone)
          activity.startActivity(intent)
          alertDialog.dismiss()
        } else {
          phoneLayout.error = "手机号不能为空"
        }
      }
      alertDialog.show()
    }
}
