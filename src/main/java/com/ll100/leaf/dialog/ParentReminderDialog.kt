/*
 * Builds a one-button alert whose text depends on whether the account allows personal purchase,
 * and which always ends with the student's usercode.
 */
package com.ll100.leaf.dialog

import android.app.AlertDialog
import com.ll100.leaf.base.AppActivity
import com.ll100.leaf.base.AppSettings
import com.ll100.leaf.model.User

/**
 * Shown when the account lacks the subscription a feature needs (ticketCode). It only explains
 * where the membership is opened, with the student's account code to give there: in the parent
 * app when the school allows personal purchase, otherwise through the school. It unlocks nothing.
 */
class ParentReminderDialog(val activity: AppActivity, val settings: AppSettings, val account: User, val ticketCode: String?) {

    fun message(): String {
        // allowPersonalPurchase picks one of two hints, and the usercode is appended on a new line
        // after either of them.
        val where = if (account.allowPersonalPurchase()) "请提醒家长在家长端为你开通会员" else "请联系学校老师开通"
        return "该功能需要开通会员后才能使用, " + where + ".\n学生账号: " + account.usercode
    }

    fun show() {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("尚未开通会员")
        builder.setMessage(message())
        builder.setPositiveButton("知道了", null)
        activity.showBuilderDialog(builder)
    }
}
