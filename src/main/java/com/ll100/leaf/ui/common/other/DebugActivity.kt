/*
 * Debug tools screen that fills the version label, toggles debug mode and opens the scan-to-login
 * screen. A token returned by scanning is passed back to this screen's caller, and the screen then
 * closes. Changing the toggle clears session caches and the token and stores the flag. It then
 * ends the process one second later, so the next launch starts in the new mode.
 */
package com.ll100.leaf.ui.common.other

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.RelativeLayout
import android.widget.TextView
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AppActivity
import com.ll100.leaf.ui.common.account.ScanToLoginActivity
import viewbinding.bindView
import org.jetbrains.anko.intentFor

@Version(R.layout.activity_util)
class DebugActivity : AppActivity(), CompoundButton.OnCheckedChangeListener {
    val versionTextView: TextView by bindView(R.id.util_version)
    val debugCheckBox: CheckBox by bindView(R.id.util_debug_cb)
    val scanToLoginLayout: RelativeLayout by bindView(R.id.util_scan_to_login)

    override fun onSessionReady(bundle: Bundle?) {
        setToolbarTitle("工具列表")

        // The checkbox is set before the listener is attached, so restoring the stored state does
        // not trigger the reset and restart.
        debugCheckBox.isChecked = currentUser.isDebugMode
        debugCheckBox.setOnCheckedChangeListener(this)

        // The layout text holds literal ${VERSION} and ${BUILD} placeholders. For example,
        // "v${VERSION} (${BUILD})" becomes "v2.1 (57)" for version name 2.1 and version code 57.
        var text = versionTextView.text.toString()
        val packageInfo = mainApp.packageInfo
        text = text.replace("\${VERSION}", packageInfo.versionName!!)
        text = text.replace("\${BUILD}", packageInfo.versionCode.toString())
        versionTextView.text = text

        scanToLoginLayout.setOnClickListener { startActivityForResult(intentFor<ScanToLoginActivity>(), REQUEST_SCAN_TO_LOGIN) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == REQUEST_SCAN_TO_LOGIN) {
            val resultIntent = Intent()
            // Copies the perishable token into a fresh result under the same code, so the caller
            // receives it once this screen finishes.
            resultIntent.putExtra("perishableToken", data!!.getStringExtra("perishableToken"))
            setResult(REQUEST_SCAN_TO_LOGIN, resultIntent)
            finish()
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        userSession.clearCaches()
        tokenHolder.onReset()
        currentUser.isDebugMode = isChecked

        // Restart the whole process so the new mode takes effect
        Handler().postDelayed({
            finishAffinity()
            System.exit(0)
        }, 1000)
    }

    companion object {
        private const val REQUEST_SCAN_TO_LOGIN = 1
    }
}
