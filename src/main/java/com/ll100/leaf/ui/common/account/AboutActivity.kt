/*
 * Shows the about screen. It fills the version label's template text with the installed package's
 * version name and build code. It makes the feedback row open an email composer and shows the
 * debug section for users in debug mode. initView does all the setup. onClick routes clicks by
 * view id, and sendFeedbackEmail shows a short toast when no mail app accepts the request.
 */
package com.ll100.leaf.ui.common.account

import android.content.pm.PackageInfo
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import viewbinding.bindView
import app.metadata.Version as ActivityLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.base.LeafActivity
import org.jetbrains.anko.email

@ActivityLayout(R.layout.activity_user_about)
class AboutActivity : LeafActivity(), View.OnClickListener {
    val aboutDebugLinearLayout: LinearLayout by bindView(R.id.user_about_debug_ll)
    val aboutFeedBackRelativeLayout: RelativeLayout by bindView(R.id.user_about_feedback_rl)
    val versionTextView: TextView by bindView(R.id.user_about_version)

    override fun initView(savedInstanceState: Bundle?) {
        setHeaderTitle("关于" + this.getString(R.string.app_name))
        // The label's layout text is a template holding the literal tokens ${VERSION} and
        // ${BUILD}, since \$ stops Kotlin from treating them as string templates; text without the
        // tokens stays as it is, and a null versionName throws.
        val version: String =  versionTextView.text.toString()
        val pkgInfo: PackageInfo = mainApp.packageInfo
        versionTextView.text = version
                .replace("\${VERSION}", pkgInfo.versionName!!)
                .replace("\${BUILD}", pkgInfo.versionCode.toString())

        aboutFeedBackRelativeLayout.setOnClickListener(this)
        if (currentUser.isDebugMode) {
            aboutDebugLinearLayout.visibility = View.VISIBLE
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.user_about_feedback_rl -> sendFeedbackEmail()
        }
    }

    private fun sendFeedbackEmail() {
        // Anko's email returns false when no activity can handle the mail intent, which is the
        // only case that shows the toast.
        if (!email(
                "support@mail.example",
                "反馈",
                ""
                )
            ) {
            val toast: Toast = Toast.makeText(this, "手机没有Email程序" , Toast.LENGTH_SHORT)
            toast.show()
        }
    }

}
