/*
 * Adds a fixed setup sequence and a set of alias methods on top of AccountActivity. When the
 * session is ready, four hooks run in the order initView, onInitialize, onHandleCreate,
 * setupViews. Each hook is empty until a subclass overrides it, so work in a later hook can rely
 * on what an earlier hook did. The alias methods each forward to one inherited member, so several
 * names share one behaviour: four title setters, two menu-button setters and three request
 * senders.
 */
package com.ll100.leaf.base

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.ll100.leaf.client.ParsedRequest
import io.reactivex.Observable

/**
 * The base of the other version's screens (About, the cart filters, the wechat page, registration, the error
 * statistics' courseware filter, the membership screens): its member
 * names mapped onto AccountActivity. Written from its callers, with only what they call.
 */
open class LeafActivity : AccountActivity() {

    override fun onSessionReady(savedInstanceState: Bundle?) {
        // super runs before the hooks, so anything it prepares is already in place when they run.
        super.onSessionReady(savedInstanceState)
        initView(savedInstanceState)
        onInitialize(savedInstanceState)
        onHandleCreate(savedInstanceState)
        setupViews(savedInstanceState)
    }

    open fun initView(savedInstanceState: Bundle?) {
    }

    open fun onInitialize(savedInstanceState: Bundle?) {
    }

    open fun onHandleCreate(savedInstanceState: Bundle?) {
    }

    open fun setupViews(savedInstanceState: Bundle?) {
    }

    fun setHeaderTitle(title: String) = setToolbarTitle(title)

    fun setPageTitle(title: String) = setToolbarTitle(title)

    fun setTitleText(title: String) = setToolbarTitle(title)

    fun setActivityTitle(title: String) = setToolbarTitle(title)

    fun setThemeColor(color: Int) = setStatusBarColor(color)

    fun addRightButton(title: String, listener: View.OnClickListener) = setMenuAction(title, listener)

    fun setRightButton(title: String, listener: View.OnClickListener) = setMenuAction(title, listener)

    fun <T> sendRequest(request: ParsedRequest<T>): Observable<T> = request(request)

    fun <T> executeRequest(request: ParsedRequest<T>): Observable<T> = request(request)

    fun handleError(err: Throwable) = showError(err)

    fun session() = userSession

    /**
     * Throws AccountInvalidException when no account is stored, exactly as requireAccount does.
     */
    fun currentAccount() = requireAccount()

    fun <T> invokeRequestBackground(request: ParsedRequest<T>): Observable<T> = request(request)

    fun hideDialog() = dismissDialog()

    fun presentDialog(builder: AlertDialog.Builder) = showBuilderDialog(builder)

    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
