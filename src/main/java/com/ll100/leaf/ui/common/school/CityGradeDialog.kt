/*
 * Checks a student's city and grade and, when one is missing, shows a dialog that opens the
 * matching selection screen. The city is checked before the grade, so each call asks about at most
 * one field.
 */
package com.ll100.leaf.ui.common.school

import android.app.AlertDialog
import android.content.Intent
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.User
import com.ll100.leaf.ui.common.account.SelectGradeActivity
import com.ll100.leaf.ui.common.account.SelectProvinceActivity

/**
 * Asks a student whose account has no city or no grade to choose it. The city comes first
 * (province, then city); the grade is asked for on a later visit once the city is set.
 */
object CityGradeDialog {

    fun showIfNeeded(activity: AccountActivity, account: User) {
        val missing: String
        val target: Class<*>
        if (account.primaryCity == null) {
            missing = "所在城市"
            target = SelectProvinceActivity::class.java
        } else if (account.primaryGrade == null) {
            missing = "年级"
            target = SelectGradeActivity::class.java
        } else {
            // With both the city and the grade set, no dialog is shown.
            return
        }

        val builder = AlertDialog.Builder(activity)
        builder.setTitle("完善个人信息")
        builder.setMessage("你还没有设置" + missing + ", 设置后才能看到适合你的教材.")
        // The target screen is started only from the positive button; the negative button just
        // closes the dialog.
        builder.setPositiveButton("去设置") { _, _ ->
            activity.startActivity(Intent(activity, target))
        }
        builder.setNegativeButton("以后再说", null)
        activity.showBuilderDialog(builder)
    }
}
