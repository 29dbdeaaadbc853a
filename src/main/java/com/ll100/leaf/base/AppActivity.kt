/*
 * Provides a shared activity base that sets up the window, content, optional toolbar and a
 * night-mode mask in onCreate, then hands onSessionReady to mainApp.runInBackground. At most one
 * dialog is tracked in currentDialog: showDialog cancels the previous one before showing and
 * recording the next. The alert and confirm helpers wrap AlertDialog.Builder in Observables that
 * show the dialog when subscribed to and emit once the positive button is pressed. Error helpers
 * route through showErrorWithCallback, which turns unauthorized errors into a forced sign-out and
 * other errors into a message. logout revokes the token, clears the local session whatever the
 * server replies, and leaves the activity.
 */
package com.ll100.leaf.base

import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.ClientUnauthorizedException
import com.ll100.leaf.client.TokenHolder
import com.ll100.leaf.request.RevokeTokenRequest
import com.ll100.leaf.ui.common.widget.HighlightMaskView
import app.metadata.VersionFinder
import app.resources.ResourceIds
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import timber.log.Timber
import viewbinding.bindOptionalView
import java.io.IOException

abstract class AppActivity : BaseActivity() {
    /**
     * Time in milliseconds of the back press that showed the exit toast. It starts at 0, so the
     * first press always shows the toast.
     */
    private var lastBackPressTime: Long = 0

    /**
     * Assigned in initContentView and read in onResume, so an override of initContentView must
     * still assign it.
     */
    lateinit var nightModeView: HighlightMaskView

    protected open fun initContentView() {
        val contentView = VersionFinder.findVersionOf(this)

        nightModeView = HighlightMaskView(this)
        if (contentView != null) {
            setContentView(contentView)
        }

        // The mask view is only laid over a layout that actually has content
        val decorView = this.findViewById<View>(android.R.id.content)
        // The mask is added after the existing content and at full size, so it lies on top of the
        // layout.
        if(decorView is ViewGroup) {
            if (decorView.getChildAt(0) != null) {
                val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT)
                addContentView(nightModeView, params)
            }
        }
    }

    // Lets the window draw the status bar background itself
    protected open fun setTranslucentStatus() {
        // The flag exists from API 21, and older versions skip it.
        if (Build.VERSION.SDK_INT >= 21) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
    }

    /**
     * Hook for subclasses, run through mainApp.runInBackground after the content and toolbar are
     * set up. An AccountInvalidException thrown here ends in the error dialog and then logout.
     */
    protected open fun onSessionReady(savedInstanceState: Bundle?) {
    }

    protected fun setupToolbar() {
        if (toolbar != null) {
            setSupportActionBar(toolbar)
            // setSupportActionBar has just run, so supportActionBar is non-null here. The default
            // title is hidden because setToolbarTitle also writes the optional toolbarTitle view.
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowTitleEnabled(false)
            toolbar!!.setNavigationOnClickListener { onBackPressed() }
        }
    }

    val toolbar: Toolbar? by bindOptionalView(ResourceIds.toolbar)
    val toolbarTitle: TextView? by bindOptionalView(ResourceIds.toolbar_title)
    val menuButton: TextView? by bindOptionalView(ResourceIds.toolbar_menu)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so the window flag is set before any content is attached.
        setTranslucentStatus()

        super.onCreate(savedInstanceState)
        initContentView()

        // Must follow initContentView, because the optional toolbar views can only be found once
        // the layout is set.
        setupToolbar()

        mainApp.runInBackground(Runnable {
            try {
                onSessionReady(savedInstanceState)
            } catch (e: AccountInvalidException) {
                handleAccountInvalid(e)
            }
        })
    }

    fun isActivityDestroyed(): Boolean {
        // isDestroyed needs API 17. The && short-circuits on older versions, so only isFinishing
        // counts there.
        return isFinishing || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed
    }

    override fun onDestroy() {
        // A dialog still showing is dismissed before the activity goes away, so its window is not
        // left attached to a destroyed activity.
        if (currentDialog != null && currentDialog!!.isShowing) {
            currentDialog!!.dismiss()
        }
        super.onDestroy()
    }

    fun logout() {
        showProgressDialog("正在退出")
        val logout = RevokeTokenRequest()
        logout.setTokenHolder(userSession.tokenHolder)
        logout.setToken()
        request(logout)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    userSession.logout()
                    dismissDialog()

                    val intent = Intent(this, Class.forName("com.ll100.leaf.ui.common.account.SessionActivity"))
                    // In debug mode no sign-in screen is started, and the activity only finishes.
                    if (!currentUser.isDebugMode) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))

                    }
                    finish()
                }
                .subscribe({}) {  }
    }

    fun handleAccountInvalid(err: Exception) {
        // For a ClientUnauthorizedException the returned Observable is empty, so this logout never
        // runs; the unauthorized branch signs the user out on its own.
        showErrorWithCallback(err).subscribe { aVoid ->
            logout()
        }
    }

    override fun onResume() {
        super.onResume()

        // Reapplied on every resume, so a change made to the setting elsewhere shows when the user
        // returns.
        nightModeView.setMaskVisible(currentUser.isAntiBlueLightEnabled)
    }

    fun alertDialog(message: String, title: String? = null) {
        alertDialogWithCallback(message, title).subscribe()
    }

    protected var currentDialog: Dialog? = null

    /**
     * Relative luminance runs from 0.0 for black to 1.0 for white. For example, white (1.0) counts
     * as light and pure black (0.0) does not.
     */
    private fun isLightColor(color: Int) = androidx.core.graphics.ColorUtils.calculateLuminance(color) >= 0.5

    fun hideKeyboard() {
        val inputMethodManager = applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (inputMethodManager.isActive) {
            inputMethodManager.hideSoftInputFromWindow(window.decorView.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    /**
     * Two presses within 2000 ms send the user home. For example, a press at t=10000 shows the
     * toast and records 10000; a press at t=11500 is 1500 ms later, so it opens the home screen. A
     * press at t=12500 would show the toast again.
     */
    fun exitOnDoubleBack() {
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastBackPressTime > 2000) {
            val toast = Toast.makeText(this, "再按一次返回键退出", Toast.LENGTH_SHORT)
            toast.show()

            lastBackPressTime = currentTime
        } else {
            val startMain = Intent(Intent.ACTION_MAIN)
            startMain.addCategory(Intent.CATEGORY_HOME)

            startActivity(startMain)
        }
    }

    fun dismissDialog() {
        if (isFinishing) return

        if (Build.VERSION.SDK_INT >= 17 && isDestroyed) {
            return
        }

        if (currentDialog != null && currentDialog!!.isShowing) {
            // cancel also triggers the dialog's cancel listener, not only dismissal.
            runOnUiThread { currentDialog!!.cancel() }
        }
    }

    fun showDialog(dialog: Dialog) {
        if (isFinishing) return
        if (Build.VERSION.SDK_INT >= 17 && isDestroyed) {
            return
        }

        runOnUiThread {
            // When called on the UI thread, runOnUiThread runs at once, so the old dialog is
            // cancelled before the new one is shown and recorded.
            dismissDialog()
            dialog.show()
            currentDialog = dialog
        }
    }

    fun showProgressDialog(message: String) {
        runOnUiThread {
            val progressDialog = ProgressDialog(this)
            progressDialog.setCancelable(false)
            progressDialog.setMessage(message)

            showDialog(progressDialog)
        }
    }

    fun confirmDialog(title: String, message: String, action: String, cancel: String): Observable<Int> {
        // The Observable is cold: each subscription builds and shows a new dialog. The positive
        // button emits Android's which value for that button and completes. Cancel completes
        // without emitting, so onNext handlers run only on confirmation.
        return Observable.create { e ->
            val alertDialog = AlertDialog.Builder(this@AppActivity)
            alertDialog.setCancelable(false)
            alertDialog.setTitle(title)
            alertDialog.setMessage(message)
            alertDialog.setNegativeButton(cancel) { dialog, index ->
                e.onComplete()
            }
            alertDialog.setPositiveButton(action) { dialog, index ->
                e.onNext(index)
                e.onComplete()
            }

            showBuilderDialog(alertDialog)
        }
    }

    fun showBuilderDialog(builder: AlertDialog.Builder) {
        runOnUiThread {
            val dialog = builder.create()
            showDialog(dialog)
        }
    }

    fun alertDialogWithCallback(message: String, title: String? = null): Observable<Int> {
        // Non-cancelable, so the single OK button is the only way out. Its press emits the button
        // index, then completes.
        return Observable.create { e ->
            val alertDialog = AlertDialog.Builder(this@AppActivity)
            alertDialog.setCancelable(false)
            alertDialog.setMessage(message)
            if (title != null) {
                alertDialog.setTitle(title)
            }
            alertDialog.setPositiveButton("确定") { _, index ->
                e.onNext(index)
                e.onComplete()
            }
            showBuilderDialog(alertDialog)
        }
    }

    fun showErrorWithCallback(err: Throwable): Observable<Int> {
        Timber.e(err, "alertErrorWithCallback")

        // An unauthorized session sends the user back to sign in once the alert is confirmed
        if (err is ClientUnauthorizedException) {
            alertDialogWithCallback(err.message!!).subscribe {
                userSession.logout()

                // NEW_TASK with CLEAR_TASK clears the existing task, so the user cannot go back
                // into signed-in screens.
                val intent = Intent(this, Class.forName("com.ll100.leaf.ui.common.account.SessionActivity"))
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK))
            }
            return Observable.empty()
        }

        return alertDialogWithCallback(errorMessageOf(err))
    }

    fun showError(err: Throwable) {
        showErrorWithCallback(err).subscribe({  }) {  }
    }

    fun showErrorAndFinish(err: Throwable) {
        showErrorWithCallback(err).subscribe({ finish() }) {  }
    }

    fun showMessageAndFinish(message: String) {
        alertDialogWithCallback(message).subscribe({ finish() }) {  }
    }

    fun setStatusBarColor(color: Int) {

        // The light-status-bar flag exists only from API 23. From API 21 to 22 the color is set,
        // but the icon tint is left as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = color

            // Dark status bar icons on a light background
            if (isLightColor(color)) {
                // Assigning systemUiVisibility replaces every flag set before it, not just the
                // light-status-bar bit.
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                window.decorView.systemUiVisibility = 0
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = color
        }
    }

    val userSession: AccountSession
        get() = mainApp.session

    /**
     * currentUser and appEnvironment return the same mainApp.settings object.
     */
    val currentUser: AppSettings
        get() = mainApp.settings

    val appEnvironment: AppSettings
        get() = mainApp.settings

    val tokenHolder: TokenHolder
        get() = mainApp.tokenHolder

    /**
     * Any IOException gets the fixed network-failure text. Other errors use their message, or,
     * when it is null, a fallback built from the error's toString.
     */
    fun errorMessageOf(err: Throwable): String {
        if (err is IOException) {
            return "网络链接失败, 请稍后重试"
        }
        return err.message ?: "未知错误 $err"
    }

    protected fun setMenuTitle(menuTitle: String) {
        // Requires the layout to contain the menu view; when it is absent, the !! throws.
        menuButton!!.visibility = View.VISIBLE
        menuButton!!.text = menuTitle
    }

    protected fun setMenuAction(menuTitle: String, onClickListener: View.OnClickListener) {
        menuButton!!.visibility = View.VISIBLE
        menuButton!!.text = menuTitle
        menuButton!!.setOnClickListener(onClickListener)
    }

    protected fun setToolbarTitle(title: String) {
        // The toolbar must exist; the separate title view is optional and updated only when
        // present.
        toolbar!!.title = title
        if(toolbarTitle != null) {
            toolbarTitle!!.text = title
        }
    }
}
