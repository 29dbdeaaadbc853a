/*
 * Upsell view with a pay button; setup must be called after construction to load the account and
 * wire the button. Pressing the button opens a ParentReminderDialog for the current user, that
 * account and the optional message.
 */
package com.ll100.leaf.ui.common.testable

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.dialog.ParentReminderDialog
import com.ll100.leaf.model.User
import viewbinding.bindView

class MemberUnsubscribeView(val userBaseActivity: AccountActivity) : LinearLayout(userBaseActivity) {
  val payButton: TextView by bindView(R.id.vip_pay_button)
  lateinit var account: User

  init {
    LayoutInflater.from(context).inflate(R.layout.view_member_unsubscribe, this)
  }

  fun setup(message: String?) {
    account = userBaseActivity.requireAccount()
    payButton.setOnClickListener {
      ParentReminderDialog(userBaseActivity, userBaseActivity.currentUser, account, message).show()
    }
  }
}
