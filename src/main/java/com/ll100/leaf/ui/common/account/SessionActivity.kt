/*
 * Login screen that signs a user in with a username, password and auth code, or with a perishable
 * token handed back from another activity. Both paths fetch a token, store the session and token,
 * fetch the account, log it into userSession and request default subjects before reacting on the
 * main thread. Only the form login checks whether the account needs an upgrade. The screen also
 * hosts a hidden debug gesture on the logo, which is subscribed in onStart and disposed in
 * onPause.
 */
package com.ll100.leaf.ui.common.account

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.jakewharton.rxbinding2.view.RxView
import com.keyboard.visibility.KeyboardVisibilityEventHelper
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.route.AccountUpgradeChecker
import com.ll100.leaf.ui.common.other.AndroidVersionChecker
import com.ll100.leaf.ui.common.other.DebugActivity
import com.ll100.leaf.ui.others.PageActivity
import com.ll100.leaf.model.User as Account
import com.ll100.leaf.request.AccessTokenRequest
import com.ll100.leaf.request.PersonationAccessTokenRequest
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import viewbinding.bindView
import org.jetbrains.anko.intentFor
import java.util.concurrent.TimeUnit

@Version(R.layout.activity_session)
class SessionActivity : AccountVerificationActivity(), KeyboardVisibilityEventHelper.OnKeyboardVisibilityListener {

    val loginButton: Button by bindView(R.id.session_button_login)
    val forgotPasswordButton: Button by bindView(R.id.session_button_forgot_password)
    val usernameEditText: EditText by bindView(R.id.session_edittext_username)
    val passwordEditText: EditText by bindView(R.id.session_edittext_password)
    val authcodeEditText: EditText by bindView(R.id.session_edittext_authcode)
    val logoImageView: ImageView by bindView(R.id.session_logo)
    val privacyTextView: TextView by bindView(R.id.privacy_text)
    val authCodeButton: Button by bindView(R.id.auth_code_button)

    /**
     * Created in onSessionReady and closed in onDestroy.
     */
    private var lifecycleHelper: KeyboardVisibilityEventHelper? = null
    /**
     * Holds the logo tap stream so onPause can dispose it.
     */
    private var debugSubscription: Disposable? = null

    /**
     * The keyboard listener methods are empty, so visibility changes trigger nothing on this
     * screen.
     */
    override fun onKeyboardHidden() {
    }

    override fun onKeyboardShown(height: Int) {
    }

    override fun initContentView() {
        super.initContentView()
        // statusBarColor exists from API 21 on. The system-bar-background flag must be set and the
        // translucent flag cleared for the color to be painted.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            val window = this.window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        }
    }

    override fun onSessionReady(savedInstanceState: Bundle?) {
        lifecycleHelper = KeyboardVisibilityEventHelper(this).also { it.attach(this) }
        loginButton.setOnClickListener {
            submitLoginForm()
        }

        forgotPasswordButton.setOnClickListener {
            startActivity(intentFor<ForgetPasswordActivity>())
        }

        // The logo is optional, so the layout's own image stays when no logo file is available.
        val logoFile = mainApp.logoFile()
        if (logoFile != null) {
            logoImageView.setImageBitmap(BitmapFactory.decodeFile(logoFile.path))
        }

        privacyTextView.setOnClickListener {
            startActivity(intentFor<PageActivity>())
        }

        authCodeButton.setOnClickListener {
            // The result comes back in onActivityResult, which branches on resultCode rather than
            // on this request code.
            startActivityForResult(intentFor<SessionAuthcodeActivity>(), AccountVerificationActivity.requestCode)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A resultCode of 1 carries a perishable token to log in with. A resultCode equal to
        // AccountVerificationActivity.requestCode carries a finished account. The two checks are
        // independent, and super is always called.
        if (resultCode == 1) {
            val perishableToken = data!!.getStringExtra("perishableToken")
            submitTokenLogin(perishableToken!!)
        }
        if (resultCode == AccountVerificationActivity.requestCode) {
           val user = data!!.getSerializableExtra("account") as Account
            account = user
            onLoginSuccess(account)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Final step of the token login. It closes the progress dialog, records the event and
     * navigates to the main screen.
     */
    private fun onLoginAccount(account: Account) {
        dismissDialog()
        mixpanel.track("模拟登陆", account)
        navigateToMain(account)
    }

    private fun submitLoginForm() {
        showProgressDialog("正在登录")
        // The button stays disabled until doFinally, which blocks duplicate submissions while the
        // request chain runs.
        loginButton.isEnabled = false
        val request = AccessTokenRequest()
        request.useAccessTokenPath()
        request.setLogin(usernameEditText.text.toString())
        request.setPassword(passwordEditText.text.toString())
        request.setAuthcode(authcodeEditText.text.toString())

        request(request)
                .flatMap { session ->
                    this.session = session
                    tokenHolder.setToken(session)
                    fetchAccount()
                }
                .flatMap {
                    // Stored for the success handler, which checks account.phone.
                    account = it
                    userSession.login(it)
                    userSession.subjects.requestDefault()
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    loginButton.isEnabled = true
                }
                .subscribe({
                    // If an upgrade is required, an account with a null or empty phone gets the
                    // bind-phone dialog and any other account gets SMS verification. Without an
                    // upgrade, login completes immediately.
                    if (session.requireUpgrade) {
                        if (account.phone.isNullOrEmpty()) {
                            showBindPhoneDialog()
                        } else {
                            showSmsVerificationDialog()
                        }
                    } else {
                        onLoginSuccess(account)
                    }
                }, {
                    alertDialog(errorMessageOf(it))
                })
    }

    /**
     * Same chain as submitLoginForm, started from a perishable token instead of credentials. It
     * has no upgrade check and no button toggling, and it ends in onLoginAccount.
     */
    private fun submitTokenLogin(perishableToken: String) {
        showProgressDialog("正在登录")
        val request = PersonationAccessTokenRequest()
        request.prepare()
        request.setPerishableToken(perishableToken)

        request(request)
                .flatMap { session ->
                    this.session = session
                    tokenHolder.setToken(session)
                    fetchAccount()
                }
                .flatMap {
                    account = it
                    userSession.login(it)
                    userSession.subjects.requestDefault()
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    onLoginAccount(account)
                }, {
                    alertDialog(errorMessageOf(it))
                })
    }

    // Opens the debug screen after more than ten logo events within three seconds
    private fun subscribeDebugGesture() {
        // buffer emits the taps from each fixed three-second window, so eleven taps inside one
        // window open the screen. Taps split across windows do not add up, so six in one window
        // and six in the next do nothing.
        debugSubscription = RxView.clicks(logoImageView)
                .map { 1 }
                .buffer(3, TimeUnit.SECONDS)
                .filter { it.size > 10 }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    startActivityForResult(intentFor<DebugActivity>(), 1)
                }
    }

    override fun onStart() {
        super.onStart()
        // Resubscribes each time the screen starts, replacing the reference disposed in onPause.
        subscribeDebugGesture()
    }

    override fun onResume() {
        // The version warning and upgrade check run on every resume, before super.onResume.
        if (currentUser.needsVersionCheck()) {
            AndroidVersionChecker.showLowVersionWarning(this)
        }

        AccountUpgradeChecker(this).checkUpgrade()

        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        debugSubscription!!.dispose()
    }

    override fun onBackPressed() {
        // Back goes through exitOnDoubleBack instead of the default finish.
        exitOnDoubleBack()
    }

    override fun onDestroy() {
        lifecycleHelper!!.close()
        super.onDestroy()
    }

    /**
     * onTouchEvent only receives touches that no child view consumed, so tapping empty space hides
     * the keyboard without blocking normal handling.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> hideKeyboard()
        }
        return super.onTouchEvent(event)
    }


}
