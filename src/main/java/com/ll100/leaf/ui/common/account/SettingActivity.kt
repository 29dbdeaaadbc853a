/*
 * Shows the account settings screen and handles sign-out. onSessionReady fills the version label,
 * wires each entry to its handler and binds the two switches to properties of currentUser.
 * onResume refreshes the notification status label each time the screen returns, such as after the
 * system page opened by openNotificationSettings. Signing out runs from confirmExit to exit. exit
 * revokes the token and logs out whatever the result, reopens sign-in when no account remains, and
 * closes the app's activities.
 */
package com.ll100.leaf.ui.common.account

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.metadata.Version
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.ll100.bang_talk.R
import com.ll100.leaf.MainApplication
import com.ll100.leaf.request.RevokeTokenRequest
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.ui.others.PageActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import viewbinding.bindView
import org.jetbrains.anko.browse
import org.jetbrains.anko.intentFor

@Version(R.layout.activity_student_setting)
class SettingActivity : AccountActivity() {

    val versionCodeText: TextView by bindView(R.id.version_text)
    val appstoreEntryLayout: RelativeLayout by bindView(R.id.student_item_about)
    val antiBlueLightSwitch: SwitchMaterial by bindView(R.id.switch_night_mode)
    /**
     * Hidden unless the account is a teacher; onSessionReady only ever makes it visible.
     */
    val teacherSectionLayout: LinearLayout by bindView(R.id.senior_mode_layout)
    val teacherSimpleSwitch: SwitchMaterial by bindView(R.id.switch_capacity)
    val permissionEntryLayout: RelativeLayout by bindView(R.id.permission_layout)
    val privacyEntryLayout: RelativeLayout by bindView(R.id.privacy_layout)
    /**
     * Made visible only when currentUser is in debug mode.
     */
    val debugSectionLayout: LinearLayout by bindView(R.id.user_about_debug_ll)
    val exitButton: MaterialButton by bindView(R.id.student_item_exit)

    val notificationTextView: TextView by bindView(R.id.notification_text)
    val notificationLayout: RelativeLayout by bindView(R.id.notification_section)

    /**
     * Builds the intent for the running SDK level. Level 26 and up opens the app's notification
     * page via the package extra. Levels 21 to 25 pass package and uid extras. Older versions fall
     * back to the app details page, addressed by a package URI.
     */
    private fun openNotificationSettings() {
        val intent = Intent()
        if (Build.VERSION.SDK_INT >= 26) {
            // android 8.0引导
            intent.action = "android.settings.APP_NOTIFICATION_SETTINGS";
            intent.putExtra("android.provider.extra.APP_PACKAGE", packageName);
        } else if (Build.VERSION.SDK_INT >= 21) {
            // android 5.0-7.0
            intent.action = "android.settings.APP_NOTIFICATION_SETTINGS";
            intent.putExtra("app_package", packageName);
            intent.putExtra("app_uid", applicationInfo.uid);
        } else {
            // 其他
            intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS";
            intent.data = Uri.fromParts("package", packageName, null);
        }
        // Assigning flags replaces any set earlier with NEW_TASK alone.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK;
        startActivity(intent);
    }

    /**
     * Read in onResume so the label reflects changes made in the system settings.
     */
    private fun isNotificationEnabled(): Boolean {
        val manager = NotificationManagerCompat.from(this)
        return manager.areNotificationsEnabled()
    }

    private fun confirmExit() {
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle("确认退出?")
        // Only the positive button starts sign-out; the negative one just closes the dialog.
        dialog.setPositiveButton("是") { _, _ -> exit() }
        dialog.setNegativeButton("否") { dialog, _ ->
            dialog.dismiss()
        }
        dialog.show()
    }

    private fun exit() {
        showProgressDialog("正在退出")
        val req = RevokeTokenRequest()
        req.setTokenHolder(userSession.tokenHolder)
        req.setToken()
        // doFinally runs after success or error, so logout and cleanup happen even when revoking
        // the token fails; the empty subscribe handlers drop that error.
        request(req).observeOn(AndroidSchedulers.mainThread()).doFinally {
            userSession.logout()
            dismissDialog()

            // When no account remains after logout, the sign-in screen is started in a new task
            // before this one closes.
            if (userSession.accountStore.get() == null) {
                val intent = intentFor<SessionActivity>()
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(
                    intent.addFlags(
                        Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                    )
                )
            }
            finish()

            val app = application as MainApplication
            // Removes every notification the app posted; finishAffinity then also closes
            // activities below this one in the task that share its affinity.
            NotificationManagerCompat.from(app).cancelAll()
            finish()
            finishAffinity()
        }.subscribe({}, {})
    }

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)

        setupToolbar()
        setToolbarTitle("设置")

        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        // The label is a template: for text such as "v${VERSION} (${BUILD})", versionName 2.3 and
        // versionCode 45 give "v2.3 (45)". The !! throws when versionName is null.
        var version = versionCodeText.text.toString()
        val packageInfo = mainApp.packageInfo
        val versionName = packageInfo.versionName
        val versionCode = packageInfo.versionCode
        version = version.replace("\${VERSION}", versionName!!)
        version = version.replace("\${BUILD}", "$versionCode")
        versionCodeText.text = version

        appstoreEntryLayout.setOnClickListener {
            browse(getString(R.string.app_path))
        }

        exitButton.setOnClickListener {
            confirmExit()
        }

        antiBlueLightSwitch.isChecked = currentUser.isAntiBlueLightEnabled
        // The choice is saved on currentUser and applied at once by toggling the night mask.
        antiBlueLightSwitch.setOnCheckedChangeListener { _, isChecked ->
            currentUser.isAntiBlueLightEnabled = isChecked
            nightModeView.setMaskVisible(currentUser.isAntiBlueLightEnabled)
        }

        // Each toggle writes straight to currentUser.isSeniorMode with no further effect here.
        teacherSimpleSwitch.isChecked = currentUser.isSeniorMode
        teacherSimpleSwitch.setOnCheckedChangeListener { _, isChecked ->
            currentUser.isSeniorMode = isChecked
        }

        permissionEntryLayout.setOnClickListener {
            startActivity(intentFor<AboutPermissionsActivity>())
        }

        privacyEntryLayout.setOnClickListener {
            val intent = intentFor<PageActivity>()
            startActivity(intent)
        }

        if (requireAccount().isTeacher) {
            teacherSectionLayout.visibility = View.VISIBLE
        }

        if (currentUser.isDebugMode) {
            debugSectionLayout.visibility = View.VISIBLE
        }

        notificationLayout.setOnClickListener {
            openNotificationSettings()
        }
    }

    override fun onResume() {
        // Runs on every return to the screen, so the label updates after notification permission
        // is changed elsewhere.
        if (isNotificationEnabled()) {
            notificationTextView.text = "已开启"
        } else {
            notificationTextView.text = "已关闭"
        }
        super.onResume()
    }
}
