/*
 * Compound view that inflates vip_warning into itself and shows a warning title with a tappable
 * action line. The two show methods make the view visible and differ only in their title text.
 * Both go through bindWarning, which makes a tap on the action line open a ParentReminderDialog
 * built from the given activity, settings, account and student id.
 */
package com.ll100.leaf.ui.common.account

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.base.AppSettings
import com.ll100.leaf.dialog.ParentReminderDialog
import com.ll100.leaf.model.User
import viewbinding.bindView

class VipWarningView(context: Context, attrs: AttributeSet)
    : RelativeLayout(context, attrs) {

    val warningTitleTextView by bindView<TextView>(R.id.vip_warning_title)
    val warningTouchTextView by bindView<TextView>(R.id.vip_warning_touch)
    val dividerView by bindView<View>(R.id.divider_view)

    init {
        // Inflates with this view as the parent, so the bound children are found under it.
        LayoutInflater.from(context).inflate(R.layout.vip_warning, this)
    }

    fun showUnavailableWarning(account: User, settings: AppSettings, studentId: String?, baseActivity: AccountActivity) {
        setVisibility(View.VISIBLE)
        val title = "该功能无法使用"
        val actionTitle = "了解原因 >"
        bindWarning(title, actionTitle, settings, account, studentId, baseActivity)
    }

    fun showScoreUnavailableWarning(account: User, settings: AppSettings, studentId: String?, baseActivity: AccountActivity) {
        setVisibility(View.VISIBLE)
        val title = "无法查看分数详情"
        val actionTitle = "了解原因 >"
        bindWarning(title, actionTitle, settings, account, studentId, baseActivity)
    }

    /**
     * Does not change visibility itself, so calling it directly on a hidden view leaves the view
     * hidden; each call replaces the earlier click listener.
     */
    fun bindWarning(title: String, actionTitle: String, settings: AppSettings, account: User, studentId: String?, baseActivity: AccountActivity) {
        warningTitleTextView.text = title
        warningTouchTextView.text = actionTitle
        warningTouchTextView.setOnClickListener {
            ParentReminderDialog(baseActivity, settings, account, studentId).show()
        }
    }
}
