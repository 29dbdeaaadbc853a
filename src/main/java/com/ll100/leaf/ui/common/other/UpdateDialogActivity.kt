/*
 * Prompts the user to update the app and installs the downloaded package. onSessionReady reads the
 * mode, message, download URL and version from the launching intent and shows either an optional
 * or a forced update dialog. Choosing update empties the apk folder, downloads the file there
 * behind a non-cancelable progress dialog, and on success starts the system installer. When the
 * installer returns, the update dialog is shown again, so a cancelled install leads back to the
 * prompt.
 */
package com.ll100.leaf.ui.common.other

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.VersionBroadcastReceiver
import com.ll100.leaf.base.AppActivity
import com.ll100.leaf.utils.FileUtils
import com.thin.downloadmanager.DefaultRetryPolicy
import com.thin.downloadmanager.DownloadRequest
import com.thin.downloadmanager.DownloadStatusListenerV1
import com.thin.downloadmanager.ThinDownloadManager
import io.reactivex.functions.Consumer
import java.io.File

@Version(R.layout.activity_update_dialog) class UpdateDialogActivity : AppActivity() {
    /**
     * Holds whichever update dialog was shown, which onActivityResult reuses to prompt again.
     */
    private var updateDialog: AlertDialog? = null
    private var progressDialog: DownloadProgressDialog? = null

    private var updateMessage: String? = null
    private var downloadUrl: String? = null
    private var version: String? = null
    private val downloadManager: ThinDownloadManager = ThinDownloadManager()

    // Clears earlier downloads and returns the target path for the new apk
    private fun prepareDestination(uri: Uri): Uri {
        // Keeps the URL's last path segment as the file name, so a URL ending in leaf-2.3.apk
        // saves as <apk folder>/leaf-2.3.apk. The version-based name is used only when the URL has
        // no path segment.
        val fileName = uri.lastPathSegment ?: "leaf-${this.version}.apk"
        val destinationFolder = this.getExternalFilesDir("apk")

        // Stays null when the external folder is unavailable, in which case nothing is deleted.
        val destinationFolderChildren = destinationFolder?.listFiles()
        if (destinationFolderChildren != null) {
            for (file in destinationFolderChildren) {
                FileUtils.deleteFile(file)
            }
        }

        return Uri.parse("$destinationFolder/$fileName")
    }

    private fun downloadUpdate() {
        // downloadUrl is set in onSessionReady, which runs before either dialog's update button
        // can reach this method.
        val uri = Uri.parse(this.downloadUrl!!)

        val destinationUri = this.prepareDestination(uri)
        progressDialog = DownloadProgressDialog(this)
        progressDialog!!.setCancelable(false)
        progressDialog!!.show()

        val downloadRequest = DownloadRequest(uri)
        downloadRequest.setRetryPolicy(DefaultRetryPolicy())
        downloadRequest.setDestinationURI(destinationUri)
        downloadRequest.setPriority(DownloadRequest.Priority.HIGH)
        downloadRequest.setStatusListener(object : DownloadStatusListenerV1 {
            override fun onDownloadFailed(downloadRequest: DownloadRequest?, errorCode: Int, errorMessage: String?) {
                if (progressDialog != null && progressDialog!!.isShowing) {
                    progressDialog!!.dismiss()
                }

                // The activity finishes when the alert emits a value, and errors from the alert
                // are ignored.
                alertDialogWithCallback("加载更新内容失败, 请关闭程序并检查网络!")
                    .subscribe(Consumer<Int> { finish() }, Consumer<Throwable> { })
            }

            override fun onDownloadComplete(downloadRequest: DownloadRequest?) {
                this@UpdateDialogActivity.progressDialog!!.dismiss()
                installApk(destinationUri)
            }

            override fun onProgress(downloadRequest: DownloadRequest?, bytesDownloaded: Long, totalBytes: Long, progress: Int) {
                progressDialog!!.updateProgress(progress)
            }
        })

        downloadManager.add(downloadRequest)
    }

    private fun showUpdateAvailableDialog() {
        updateDialog = AlertDialog.Builder(this).create()
        updateDialog!!.setTitle("检查到新版本")
        updateDialog!!.setMessage(updateMessage)
        updateDialog!!.setCancelable(false)
        updateDialog!!.setButton(DialogInterface.BUTTON_NEGATIVE, "暂不更新") { dialog, which ->
            dialog.cancel()
            finish()
        }
        // Dismisses the prompt and starts the download, but keeps the dialog object so it can be
        // shown again after the installer returns.
        updateDialog!!.setButton(DialogInterface.BUTTON_POSITIVE, "更新") { dialog, which ->
            updateDialog!!.dismiss()
            downloadUpdate()
        }

        updateDialog!!.show()
    }

    private fun showForceUpdateDialog() {
        updateDialog = AlertDialog.Builder(this).create()
        updateDialog!!.setTitle("必须更新才能使用")
        updateDialog!!.setMessage(updateMessage)
        updateDialog!!.setCancelable(false)
        updateDialog!!.setButton(DialogInterface.BUTTON_POSITIVE, "更新") { dialog, which ->
            updateDialog!!.dismiss()
            downloadUpdate()
        }

        updateDialog!!.show()
    }

    override fun onSessionReady(bundle: Bundle?) {
        super.onSessionReady(bundle)

        val intent = intent
        val message = intent.getIntExtra(VersionBroadcastReceiver.EXTRA_MODE, 0)
        this.updateMessage = intent.getStringExtra(VersionBroadcastReceiver.EXTRA_MESSAGE)
        this.downloadUrl = intent.getStringExtra(VersionBroadcastReceiver.EXTRA_URL)
        this.version = intent.getStringExtra(VersionBroadcastReceiver.EXTRA_VERSION)

        // A missing mode extra reads as 0, and a mode matching neither constant shows no dialog at
        // all.
        if (VersionBroadcastReceiver.MODE_NORMAL == message) {
            showUpdateAvailableDialog()
        } else if (VersionBroadcastReceiver.MODE_FORCE == message) {
            showForceUpdateDialog()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Both dialogs exist only once a download has been started from the prompt. A result
        // arriving without them therefore shows the error alert instead of re-prompting.
        if (progressDialog == null || updateDialog == null) {
            alertDialog("加载更新内容失败, 请关闭程序并检查网络!")
        } else {
            progressDialog?.dismiss()
            updateDialog?.show()
        }
    }

    fun installApk(destinationUri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        val apkFile = File(destinationUri.path)
        var apkUri: Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            apkUri = FileProvider.getUriForFile(this@UpdateDialogActivity, getString(R.string.file_provider), apkFile)
        } else {
            apkUri = Uri.fromFile(apkFile)
        }
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
        // Started for a result so that onActivityResult runs when the installer returns.
        startActivityForResult(intent, 0)
    }

    // Swallows every key press, so the update prompt cannot be left with the back key
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return false
    }
}
