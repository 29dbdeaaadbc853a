/*
 * Decides where the app goes at startup once the session is ready. It clears the bucket registry
 * and hands the cache directory a logo file from the intent. When the recorded version matches, it
 * routes to login, migration or a role's main screen and broadcasts a user refresh. Any Uri in the
 * launch intent is then dispatched to the notification helper, and the activity always finishes.
 */
package com.ll100.leaf.ui.common

import android.content.Intent
import android.os.Bundle
import com.ll100.leaf.MainApplication
import com.ll100.leaf.VersionBroadcastReceiver
import com.ll100.leaf.base.AppActivity
import com.ll100.leaf.model.User
import com.ll100.leaf.ui.common.account.SessionActivity
import java.io.File

class LaunchActivity: AppActivity() {

    /**
     * Students go to StudentMainActivity and everyone else to TeacherMainActivity; the start is
     * skipped when analytics says a main activity already runs, but the activity still finishes
     * and sends the version broadcast.
     */
    private fun navigateByRole(user: User) {
        if (user.isStudent) {
            if (!mainApp.analytics.isMainActivityStarted()) this.startActivity(Intent(this, StudentMainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
            this.finish()
            sendVersionBroadcast()
        } else {
            if (!mainApp.analytics.isMainActivityStarted()) this.startActivity(Intent(this, TeacherMainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
            this.finish()
            sendVersionBroadcast()
        }
    }

    private fun routeOnLaunch() {
        val migrations = Migrations(apiClient, userSession)
        migrations.markLegacyVersion(this@LaunchActivity)
        val user = userSession.accountStore.get()
        if (user == null) {
            if (!mainApp.analytics.isMainActivityStarted()) this@LaunchActivity.startActivity(Intent(this@LaunchActivity, SessionActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
            this@LaunchActivity.finish()
            sendVersionBroadcast()
            return
        }

        // The migration path sends no version broadcast here; MigrationActivity sends it after
        // migrating.
        if (migrations.needsMigration(this)) {
            if (!mainApp.analytics.isMainActivityStarted()) this@LaunchActivity.startActivity(Intent(this@LaunchActivity, MigrationActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
            this@LaunchActivity.finish()
        } else {
            navigateByRole(user)
        }
    }

    private fun needsMigration(): Boolean {
        val lastVersion = mainApp.analytics.lastVersion()
        // With a recorded version of 1 this returns false and launch routing runs; any other
        // value, such as 0, skips routing and the refresh broadcast.
        val newVersion = 1
        return lastVersion != newVersion
    }

    private fun sendUserRefreshBroadcast() {
        val intent = Intent("com.ll100.leaf.PUSH_BACKGROUND")
        intent.putExtra("com.avos.avoscloud.Data", "{\"event\" : \"user_refresh\"}")
        this.sendBroadcast(intent)
    }

    override fun onSessionReady(savedInstanceState: Bundle?) {
        bucketRegistry.clear()
        mainApp.setCacheDir(logoFile)

        if (!needsMigration()) {
            routeOnLaunch()
            sendUserRefreshBroadcast()
        }

        if (intent.data != null) {
            val dispatcher = (application as MainApplication).notificationHelper
            dispatcher.dispatch(intent.data!!)
        }
        finish()
    }

    val logoFile: File?
        get() {
            // Null when the logoPath extra is missing or names no existing file.
            val path = this.intent.getStringExtra("logoPath") ?: return null
            val file =  File(path)
            return file.takeIf { it.exists() }
        }

    fun sendVersionBroadcast() {
        val broadcastIntent = Intent()
        broadcastIntent.action = VersionBroadcastReceiver.UPDATE_ACTION
        // setPackage keeps the broadcast to receivers in this app.
        broadcastIntent.setPackage(packageName)
        sendBroadcast(broadcastIntent)
    }
}
