/*
 * Runs the data migration while a progress dialog shows, then opens the student or teacher main
 * screen by the stored user's role and broadcasts a version update. Migrations.migrate emits its
 * steps as a stream, and toList waits for all of them, so success fires once, after the last. A
 * failure closes the progress dialog and opens a dialog that either retries through startMigration
 * or logs out. Each subscription is added to disposables.
 */
package com.ll100.leaf.ui.common

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.VersionBroadcastReceiver
import com.ll100.leaf.base.AppActivity
import com.ll100.leaf.ui.common.testable.addToComposite
import io.reactivex.functions.Consumer

@Version(R.layout.activity_migration)
class MigrationActivity : AppActivity() {
    private fun showMigrationErrorDialog() {
        val builder = AlertDialog.Builder(this@MigrationActivity)
        // Not cancelable, so the user must choose to log out or retry.
        builder.setCancelable(false)
        builder.setTitle("数据迁移失败")
        builder.setMessage("是否要重新迁移，如多次迁移失败请尝试清除数据或者重新安装")
        builder.setNegativeButton("退出程序", DialogInterface.OnClickListener { _, _ ->
            logout()
        })
        builder.setPositiveButton("重新迁移", DialogInterface.OnClickListener { _, _ ->
            startMigration()
        })
        showBuilderDialog(builder)
    }

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        val color = ContextCompat.getColor(this, R.color.white)
        setStatusBarColor(color)
        showProgressDialog("正在更新新版本数据...")
        // toList turns the stream into one result, so the success branch runs only after migration
        // completes, and any step's error goes to the failure branch instead.
        val disposable = Migrations(apiClient, userSession).migrate(this@MigrationActivity)
                .toList()
                .subscribe(Consumer {
                    // The !! requires a stored user; LaunchActivity only starts this activity when
                    // accountStore holds one.
                    val user = userSession.accountStore.get()!!
                    if (user.isStudent) {
                        // As in LaunchActivity, the start is skipped if a main activity already
                        // runs, but this activity still finishes and broadcasts.
                        if (!mainApp.analytics.isMainActivityStarted()) this@MigrationActivity.startActivity(Intent(this@MigrationActivity, StudentMainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
                        this@MigrationActivity.finish()
                        sendVersionBroadcast()
                    } else {
                        if (!mainApp.analytics.isMainActivityStarted()) this@MigrationActivity.startActivity(Intent(this@MigrationActivity, TeacherMainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
                        this@MigrationActivity.finish()
                        sendVersionBroadcast()
                    }
                }, Consumer {
                    dismissDialog()
                    showMigrationErrorDialog()
                })
        disposable.addToComposite(disposables)
    }

    fun sendVersionBroadcast() {
        val broadcastIntent = Intent()
        // Restricted to this app's package, like LaunchActivity's version broadcast.
        broadcastIntent.action = VersionBroadcastReceiver.UPDATE_ACTION
        broadcastIntent.setPackage(packageName)
        sendBroadcast(broadcastIntent)
    }

    /**
     * Repeats onSessionReady's migration and routing for a retry, but shows no new progress dialog
     * and leaves the status bar as is.
     */
    private fun startMigration() {
        val disposable = Migrations(apiClient, userSession).migrate(this@MigrationActivity)
                .toList()
                .subscribe(Consumer {
                    val user = userSession.accountStore.get()!!
                    if (user.isStudent) {
                        if (!mainApp.analytics.isMainActivityStarted()) this@MigrationActivity.startActivity(Intent(this@MigrationActivity, StudentMainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
                        this@MigrationActivity.finish()
                        sendVersionBroadcast()
                    } else {
                        if (!mainApp.analytics.isMainActivityStarted()) this@MigrationActivity.startActivity(Intent(this@MigrationActivity, TeacherMainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
                        this@MigrationActivity.finish()
                        sendVersionBroadcast()
                    }
                }, Consumer {
                    dismissDialog()
                    showMigrationErrorDialog()
                })
        disposable.addToComposite(disposables)
    }
}
