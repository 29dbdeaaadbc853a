/*
 * Reports whether the device runs below Android 5.0, and shows a compatibility alert that names
 * the device's release and asks for 5.0 or later.
 */
package com.ll100.leaf.ui.common.other

import android.os.Build
import com.ll100.leaf.base.AppActivity

internal object AndroidVersionChecker {
    val isBelowLollipop: Boolean
        get() = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)

    fun showLowVersionWarning(activity: AppActivity) {
        val warning = "您当前系统版本为 Android " + Build.VERSION.RELEASE + ", 系统版本过低, " +
                "有可能导致程序闪退或者其他问题, 请更换手机或升级系统版本到 Android 5.0 或以上。"

        activity.alertDialog(warning, "兼容提示")
    }
}
