/*
 * On a tap the keyboard is hidden and a RedemptionRequest carries the serial. Success updates the
 * account, hides the error text and opens MemberRedemptionDialog, while failure fills in the error
 * text and shows it.
 */
package com.ll100.leaf.ui.student_me

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.ll100.bang_talk.R
import com.ll100.leaf.client.RedemptionRequest
import com.ll100.leaf.ui.common.BaseFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import viewbinding.bindView

/**
 * The card page of MemberChargeTabActivity: redeems a membership card by its serial, as
 * SchoolMemberChargeActivity does. A refusal shows the server's message under the field.
 */
@app.metadata.Version(R.layout.fragment_member_redemption)
class RedemptionFragment : BaseFragment() {
    val serialEditText by bindView<EditText>(R.id.redemptions_serial_edit_text)
    val serialButton by bindView<Button>(R.id.redemptions_serial_button)
    val serialErrorText by bindView<TextView>(R.id.redemptions_serial_error_text)

    override fun onViewReady() {
        serialButton.setOnClickListener {
            appActivity().hideKeyboard()
            val request = RedemptionRequest()
            // The serial goes as typed, without trimming or an empty check, so an empty field
            // still sends a request.
            request.prepare().serial(serialEditText.text.toString())
            appActivity().request(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ redemption ->
                    serialErrorText.visibility = View.GONE
                    // The account is updated before the dialog opens, so the session already holds
                    // the new membership.
                    appActivity().userSession.updateAccount(redemption.account)
                    val dialog = MemberRedemptionDialog(appActivity())
                    dialog.show()
                    // Both calls come after show(), since the dialog's views exist only once
                    // show() has run.
                    dialog.backButton.setOnClickListener { dialog.dismiss() }
                    dialog.setProductName(redemption.product.name)
                }, { error ->
                    serialErrorText.text = appActivity().errorMessageOf(error)
                    serialErrorText.visibility = View.VISIBLE
                })
        }
    }
}
