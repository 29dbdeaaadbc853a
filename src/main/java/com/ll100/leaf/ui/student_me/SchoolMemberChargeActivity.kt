/*
 * Lets a student either open the school's membership subscription page or redeem a serial code.
 * The charge button wraps the URL from the intent's account in a deep link and passes it to
 * UrlOpener. The redemption button sends a RedemptionRequest; on the main thread it either shows
 * the error text or calls show. show opens a dialog naming the redeemed product, stores the
 * returned account in the session, and wires the dialog's back button to return a success result.
 */
package com.ll100.leaf.ui.student_me

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import viewbinding.bindView as bind
import app.metadata.Version as ActivityLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.client.RedemptionRequest
import com.ll100.leaf.model.User as Account
import com.ll100.leaf.base.LeafActivity as BaseActivity
import com.ll100.leaf.utils.UrlOpener
import io.reactivex.android.schedulers.AndroidSchedulers

@ActivityLayout(R.layout.activity_member_pay)
class SchoolMemberChargeActivity : BaseActivity() {
    private val redemptionSerialEditText by bind<EditText>(R.id.redemptions_serial_edit_text)
    private val redemptionSerialButton by bind<Button>(R.id.redemptions_serial_button)
    private val redemptionSerialErrorText by bind<TextView>(R.id.redemptions_serial_error_text)
    private val memberChargeButton by bind<Button>(R.id.member_charge_vendor_button)

    private lateinit var account: Account
    private lateinit var memberRedemptionDialog: MemberRedemptionDialog

    override fun onHandleCreate(savedInstanceState: Bundle?) {
        setActivityTitle("续费兑换")

        // The caller must put an Account under "account"; a missing extra makes this non-null cast
        // throw.
        account = intent.getSerializableExtra("account") as Account

        memberChargeButton.setOnClickListener {
            // A null anywhere in this chain gives a null URL, which String.format writes into the
            // link as the text "null".
            var membershipSubscriptionUrl = account.studentExtra?.primarySchool?.membershipSubscriptionUrl
            var deeplink = String.format("://open_link/?url=%s", membershipSubscriptionUrl)
            UrlOpener.openUrl(this@SchoolMemberChargeActivity, deeplink)
        }

        redemptionSerialButton.setOnClickListener {
            hideKeyboard()
            var serial = redemptionSerialEditText.text.toString()
            var request = RedemptionRequest()
            // The serial is sent exactly as typed, with no local check for empty input; only the
            // response decides success or error.
            request.prepare().serial(serial)

            // Results are moved to the main thread because both callbacks change view visibility
            // and show opens a dialog.
            sendRequest(request)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { response ->

                                redemptionSerialErrorText.visibility = View.GONE

                                var productName = response.product.name
                                // This local shadows the account field, so the field keeps the
                                // intent's account; only the session receives the returned one.
                                var account = response.account

                                show(productName, account)


                            },
                            { error ->
                                redemptionSerialErrorText.visibility = View.VISIBLE
                            }
                    )
        }

    }

    fun show(productName: String, account: Account) {
        memberRedemptionDialog = MemberRedemptionDialog(this)
        memberRedemptionDialog.setCancelable(true)
        memberRedemptionDialog.show()
        // Tapping back sets the success result before finish, so the caller receives it when this
        // activity closes.
        memberRedemptionDialog.backButton.setOnClickListener({ v ->
            var intent = Intent()
            setResult(ResultCodes.successResultCode(), intent)
            finish()
            memberRedemptionDialog.dismiss()
        })

        // The session is updated as soon as the dialog appears, whether or not the user ever taps
        // back.
        session().updateAccount(account)

        memberRedemptionDialog.setProductName(productName)


    }
}
