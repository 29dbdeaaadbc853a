/*
 * Each tap of the charge button builds and sends a fresh MemberSubscribeRequest; nothing disables
 * the button, so repeated taps send repeated requests.
 */
package com.ll100.leaf.ui.student_me

import android.widget.Button
import com.ll100.bang_talk.R
import com.ll100.leaf.client.MemberSubscribeRequest
import com.ll100.leaf.ui.common.BaseFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import viewbinding.bindView

/**
 * The charge page of MemberChargeTabActivity: buying a membership online. There is no payment SDK
 * here; the purchase goes to the server as a membership request, and a refusal (the stand-in's
 * unpaid 402) shows its message.
 */
@app.metadata.Version(R.layout.fragment_member_charge)
class ChargeFragment : BaseFragment() {
    val chargeButton by bindView<Button>(R.id.member_charge_vendor_button)

    override fun onViewReady() {
        chargeButton.setOnClickListener {
            val request = MemberSubscribeRequest()
            request.prepare()
            // Results are observed on the main thread. On success the returned account replaces
            // the one in the user session, and any failure goes to the activity's showError.
            appActivity().request(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ account ->
                    appActivity().userSession.updateAccount(account)
                }, { error ->
                    appActivity().showError(error)
                })
        }
    }
}
