/*
 * Shows a membership screen whose message and button depend on the current account's student
 * extra. Expired accounts that never subscribed get a button that sends a MemberSubscribeRequest
 * and stores the returned account. Other expired accounts see their expiry date and a renew
 * button. Unexpired accounts see their expiry date and a buy button. Those last two buttons open
 * MemberChargeTabActivity. The slideFromBottom flag, read from the launching intent, picks the
 * exit animation in onBackPressed, which also runs after a successful subscribe.
 */
package com.ll100.leaf.ui.common.account

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.TextView
import viewbinding.bindView
import app.metadata.Version as ActivityLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.client.MemberSubscribeRequest
import com.ll100.leaf.utils.DateFormatUtils as DateFormatHelper
import com.ll100.leaf.base.LeafActivity as BaseActivity
import com.ll100.leaf.ui.student_me.MemberChargeTabActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import org.jetbrains.anko.intentFor

@ActivityLayout(R.layout.activity_vip_achieve)
class StudentMemberExpiredActivity : BaseActivity() {
    val expirationTextView: TextView by bindView(R.id.vip_achieve_expiration_tv)
    val expirationBuyButton: Button by bindView(R.id.vip_achieve_expiration_buy)
    /**
     * Set once in initView from the "intentInBottomOutBottom" extra, which defaults to false, and
     * read only in onBackPressed.
     */
    private var slideFromBottom: Boolean = false

    override fun initView(savedInstanceState: Bundle?) {
        setupToolbar()
        setHeaderTitle("开通会员")
        slideFromBottom = intent.getBooleanExtra("intentInBottomOutBottom", false)
        val account = currentAccount()
        // studentExtra!! throws if the account has no student extra, and both date branches also
        // need memberExpiredOn to be non-null.
        if (account.studentExtra!!.isMemberExpired) {
            if (account.studentExtra!!.isNeverMemberSubscribed) {
                expirationTextView.text = "您尚未开通会员, 开通后可免费试用30天"
                expirationBuyButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val request = MemberSubscribeRequest()
                        request.prepare()
                        // Results are observed on the main thread because the success handler
                        // updates the session and closes this screen, and the error handler
                        // receives failures there too.
                        this@StudentMemberExpiredActivity.executeRequest(request)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(Consumer {
                                    // The returned account is stored in the session before
                                    // leaving, so later screens read the new membership state.
                                    session().updateAccount(it)
                                    onBackPressed()
                                }, Consumer { handleError(it) })
                    }
                })
            } else {
                // Builds colored HTML in which only the expiry date, formatted with
                // DateFormatHelper.datePattern, is highlighted.
                expirationTextView.text = Html.fromHtml("<font color=#A2A2A2>您的会员  </font> <font color=#F49B4E>" + DateFormatHelper.formatDate(account.studentExtra!!.memberExpiredOn!!, DateFormatHelper.datePattern) + "</font>" + "<font color=#A2A2A2>已到期</font>" + "<br>" + "<font color=#A2A2A2>请进行续费</font>")
                expirationBuyButton.text = "立即续费会员"
                expirationBuyButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // NEW_TASK plus BROUGHT_TO_FRONT reuses an existing
                        // MemberChargeTabActivity if one is open, and the transition slides it in
                        // from the right with no exit animation (0).
                        startActivity(
                            this@StudentMemberExpiredActivity.intentFor<MemberChargeTabActivity>()
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
                        )
                        overridePendingTransition(R.anim.activity_slide_in_from_right, 0)
                    }
                })
            }
        } else {
            expirationTextView.text = Html.fromHtml("<font color=#A2A2A2>会员到期时间为</font> <font color=#F49B4E>" + DateFormatHelper.formatDate(account.studentExtra!!.memberExpiredOn!!, DateFormatHelper.datePattern) + "</font>")
            expirationBuyButton.text = "立即开通会员"
            expirationBuyButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    startActivity(
                            this@StudentMemberExpiredActivity.intentFor<MemberChargeTabActivity>()
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    .addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
                    )
                    overridePendingTransition(R.anim.activity_slide_in_from_right, 0)
                }
            })
        }
    }

    /**
     * overridePendingTransition has to follow finish() so that it replaces the default closing
     * animation.
     */
    override fun onBackPressed() {
        finish()
        if (slideFromBottom) {
            overridePendingTransition(R.anim.activity_slide_in_from_bottom, R.anim.activity_slide_out_from_bottom)
        }
    }

}
