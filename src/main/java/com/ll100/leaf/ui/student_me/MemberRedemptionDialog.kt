/*
 * A plain Dialog: the product name has a setter, while the back button is public so the caller
 * attaches its own dismiss action.
 */
package com.ll100.leaf.ui.student_me

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.ll100.bang_talk.R
import viewbinding.bindView

/**
 * Tells the student which product a redeemed card gave. Written from SchoolMemberChargeActivity:
 * its views exist once show() has run, so the caller sets the product name and the back action
 * after it.
 */
class MemberRedemptionDialog(context: Context) : Dialog(context) {
    val productNameTextView by bindView<TextView>(R.id.member_redemption_product_name)
    val backButton by bindView<Button>(R.id.member_redemption_back_button)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Dialog runs onCreate during its first show(), so the bound views can be found only from
        // then on.
        setContentView(R.layout.dialog_member_redemption)
    }

    fun setProductName(productName: String) {
        productNameTextView.text = productName
    }
}
