/*
 * Prompts the user to bind WeChat by showing a QR code in a dialog that cannot be cancelled, and
 * decides at most once per calendar day whether to show it. checkWechatBinding is the entry point.
 * It checks the daily marker and a config flag, then queries bindings and opens the dialog only
 * when the returned list is empty. The dialog's refresh button repeats the same query and closes
 * the dialog once a binding exists.
 */
package com.ll100.leaf.ui.common.account

import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialog

import com.bumptech.glide.Glide
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.base.AccountSession
import com.ll100.leaf.model.NamedEntry
import com.ll100.leaf.model.User
import com.ll100.leaf.request.WechatAuthenticationsRequest

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

import viewbinding.bindView

import java.text.SimpleDateFormat
import java.util.ArrayList

import org.joda.time.DateTime

class WechatBindDialog(val activity: AccountActivity, account: User): AppCompatDialog(activity) {
  val wechatImage by bindView<ImageView>(R.id.wechat_image)
  val refreshButton by bindView<Button>(R.id.notice_dialog_dismiss_button)
  val ignoreButton by bindView<TextView>(R.id.ignore_button)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.dialog_wechat)
    // Back presses and outside taps cannot close it, so only the ignore button or a refresh that
    // finds a binding dismisses it.
    this.setCancelable(false)
    Glide.with(this.context)
      .load("https://open.weixin.qq.com/qr/code?username=WECHAT_OFFICIAL_ACCOUNT_ID")
      .into(wechatImage)
    refreshButton.setOnClickListener {
      activity.showProgressDialog("正在检测...")
      // Results arrive on the main thread because both branches touch dialogs and views.
      queryBindings(activity).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<ArrayList<NamedEntry>> {
        // An empty list means no binding, and any entry at all counts as bound.
        if (it.isEmpty()) {
          activity.showMessage("尚未绑定微信, 绑定微信后重试")
        } else {
          activity.dismissDialog()
          this.dismiss()
        }
      }, Consumer<Throwable> {
        activity.showError(it)
      })
    }
    ignoreButton.setOnClickListener {
      this.dismiss()
    }
  }

  companion object {
    /**
     * Builds and prepares a WechatAuthenticationsRequest and returns the activity's observable for
     * it; the refresh button and the daily check both use it.
     */
    private fun queryBindings(activity: AccountActivity): Observable<ArrayList<NamedEntry>> {
      val req = WechatAuthenticationsRequest()
      req.prepare()
      return activity.request(req)
    }

    // True when the binding check has already run today
    private fun isBoundToday(session: AccountSession): Boolean {
      // Comparing yyyyMMdd strings ignores time of day: a check stored at 23:59 and a call at
      // 00:01 the next day give different strings, so the check runs again.
      val dateFormat = SimpleDateFormat("yyyyMMdd")
      if (session.wechatCheckDate.get() != null) {
        if (dateFormat.format(session.wechatCheckDate.get()!!) == dateFormat.format(DateTime.now().toDate())) return true
      }
      return false
    }

    private fun showIfUnbound(activity: AccountActivity, account: User) {
      queryBindings(activity).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<ArrayList<NamedEntry>> {
        if (it.isEmpty()) {
          WechatBindDialog(activity, account).show()
        }
      }, Consumer<Throwable> {
        activity.showError(it)
      })
    }

    fun checkWechatBinding(activity: AccountActivity, session: AccountSession) {
      val account = session.accountStore.get()
      val properties = activity.currentUser.config
      if (!isBoundToday(session)) {
        if (properties.getProperty("WECHAT_BIND") == "true") {
          // The date is stored before the query runs, so a query that fails still blocks further
          // checks until the day changes.
          session.wechatCheckDate.set(DateTime.now().toDate())
          // The stored account must be non-null here, or the !! throws.
          showIfUnbound(activity, account!!)
        }
      }
    }
  }

}
