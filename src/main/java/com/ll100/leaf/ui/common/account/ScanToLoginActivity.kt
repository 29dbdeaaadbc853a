/*
 * Opens the camera in a full-screen scanner view and hands the first decoded code back to the
 * caller as the "perishableToken" extra, with result code 1. The camera runs only between onResume
 * and onPause, and this activity is registered again as the result handler on each resume.
 */
package com.ll100.leaf.ui.common.account

import android.content.Intent
import android.os.Bundle
import com.google.zxing.Result
import com.ll100.leaf.base.AppActivity
import com.ll100.leaf.client.AccountInvalidException
import com.yanzhenjie.permission.AndPermission
import me.dm7.barcodescanner.zxing.ZXingScannerView

class ScanToLoginActivity : AppActivity(), ZXingScannerView.ResultHandler {

    lateinit var zXingScannerView: ZXingScannerView

    override fun initContentView() {
        super.initContentView()
        zXingScannerView = ZXingScannerView(this)
        // The scanner view is the whole content, so it must exist here before onSessionReady
        // configures it.
        setContentView(zXingScannerView)
    }

    override fun handleResult(result: Result) {
        val resultIntent = Intent()
        resultIntent.putExtra("perishableToken", result.text)
        setResult(1, resultIntent)
        finish()
    }

    @Throws(AccountInvalidException::class)
    override fun onSessionReady(original: Bundle?) {
        super.onSessionReady(original)
        AndPermission.with(this).runtime().permission("android.permission.CAMERA").onGranted {
        }.onDenied {
            alertDialog("请在设置中开启本程序相机权限!")
        }.start()

        zXingScannerView.setAutoFocus(true)

        zXingScannerView.resumeCameraPreview(this)
    }

    override fun onPause() {
        super.onPause()
        zXingScannerView.stopCamera()
    }

    override fun onResume() {
        super.onResume()
        zXingScannerView.setResultHandler(this)
        zXingScannerView.startCamera()
    }
}
