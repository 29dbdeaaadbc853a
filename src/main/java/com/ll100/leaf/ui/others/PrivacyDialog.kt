/*
 * A dialog that cannot be cancelled and asks the user to accept a privacy page before going on.
 * onCreate wires the views, greys out the agree button and calls loadPrivacyContent. That call
 * gets the page, either the one passed in or one requested by slug "privacy". On success it shows
 * a clickable title and summary and enables agreeing. On failure it shows a retry link. Agreeing
 * stores the page revision in the user session and dismisses the dialog, while ignoring opens a
 * confirmation that can quit the app.
 */
package com.ll100.leaf.ui.others

import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import app.resources.ResourceIds
import com.google.android.material.button.MaterialButton
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AppActivity
import com.ll100.leaf.model.Article as Page
import com.ll100.leaf.request.PageRequest
import com.ll100.leaf.utils.ColorUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import org.jetbrains.anko.intentFor
import viewbinding.bindView

class PrivacyDialog(val activity: AppActivity, private var page: Page?) : AlertDialog(activity) {
  val contentHeadTextView by bindView<TextView>(ResourceIds.wechat_content)
  val ignoreButton by bindView<TextView>(ResourceIds.ignore_button)
  val agreeButton by bindView<MaterialButton>(ResourceIds.privacy_agree_button)
  val privacySummaryTextView by bindView<TextView>(ResourceIds.privacy_summary)

  /**
   * Used before loading and after a failure, so no revision can be accepted until a page is shown.
   */
  private fun disableAgreeButton() {
    agreeButton.isEnabled = false
    agreeButton.setBackgroundColor(ContextCompat.getColor(this.activity, R.color.text_color_hint))
  }

  private fun enableAgreeButton() {
    agreeButton.isEnabled = true
    agreeButton.setBackgroundColor(ColorUtils.getPrimaryColor(activity))
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.dialog_privacy)
    // Back and outside taps cannot close it, leaving agreeing or quitting as the only exits.
    setCancelable(false)

    // Without LinkMovementMethod, taps on the PrivacyLinkSpan and RetrySpan set on this view would
    // not reach their onClick.
    this.contentHeadTextView.movementMethod = LinkMovementMethod.getInstance()

    this.ignoreButton.setOnClickListener {
      AlertDialog.Builder(activity).apply {
        setTitle("温馨提示")
        setCancelable(false)
        setMessage("若您不同意本隐私权政策, 很遗憾我们将无法为您提供服务。")
        setPositiveButton("退出应用") { _, _ -> exitApp() }
        // Dismissing only the confirmation leaves the privacy dialog still showing.
        setNegativeButton("再次查看") { dialogInterface, _ -> dialogInterface.dismiss() }
        show()
      }
    }

    privacySummaryTextView.visibility = View.GONE
    disableAgreeButton()

    loadPrivacyContent()
  }

  private fun exitApp() {
    // Runs 500 ms later on this thread's looper; finishAffinity closes this activity and those
    // beneath it in the task that share its affinity, then System.exit(0) ends the process.
    Handler().postDelayed({
      activity.finishAffinity()
      System.exit(0)
    }, 500)
  }

  private fun showPrivacyContent(page: Page) {
    // Caching the page makes any later fetchPage call reuse it instead of requesting again.
    this.page = page
    this.enableAgreeButton()
    // The listener captures this page, so the revision stored is the one the user was shown.
    agreeButton.setOnClickListener {
      activity.userSession.acceptPrivacyRevision.set(page.revision)
      dismiss()
    }

    val appName = context.resources.getString(R.string.app_name)
    val builder = SpannableStringBuilder("感谢您对「$appName」一直以来的信任!\n我们依据最新的监管要求更新了")

    val titleSpannableStr = SpannableString("《${page.title}》")
    // Both spans cover the whole bracketed title, e.g. a 4-character title becomes 6 characters
    // with spans from 0 to 6; EXCLUSIVE_EXCLUSIVE keeps them from growing over text appended
    // later.
    titleSpannableStr.setSpan(ForegroundColorSpan(ContextCompat.getColor(activity, R.color.student_theme)), 0, titleSpannableStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    titleSpannableStr.setSpan(PrivacyLinkSpan(activity), 0, titleSpannableStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    builder.append(titleSpannableStr)
    builder.append(", 特向您说明如下：")
    this.contentHeadTextView.text = builder
    this.privacySummaryTextView.visibility = View.VISIBLE
    // A null summary falls back to a prompt naming the title.
    this.privacySummaryTextView.text = page.summary ?: "请点击《${page.title}》查看详情"
  }

  // Uses the page given to the dialog, or requests the privacy page when there is none
  private fun fetchPage(): Observable<Page> {
    val rx: Observable<Page>
    // Copying the mutable property into a local val lets the null check smart-cast it.
    val currentPage = this.page
    if (currentPage != null) {
      rx = Observable.just(currentPage)
    } else {
      val request = PageRequest()
      request.setPagePath()
      request.setSlug("privacy")
      rx = activity.request(request)
    }
    return rx
  }

  private fun loadPrivacyContent() {
    this.contentHeadTextView.text = "正在加载，请稍后...."

    this.fetchPage()
      .observeOn(AndroidSchedulers.mainThread())
      .doFinally(Action { activity.dismissDialog() })
      .subscribe(Consumer { showPrivacyContent(it) }, Consumer {
        // On failure the button stays disabled and the heading ends in a coloured 重试 link whose
        // RetrySpan starts loadPrivacyContent again.
        disableAgreeButton()
        val errorBuilder = SpannableStringBuilder("加载失败....  ")
        val errorSpannableStr = SpannableString("重试")
        errorSpannableStr.setSpan(ForegroundColorSpan(ContextCompat.getColor(activity, R.color.student_theme)), 0, errorSpannableStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        errorSpannableStr.setSpan(RetrySpan(), 0, errorSpannableStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        errorBuilder.append(errorSpannableStr)
        this.contentHeadTextView.text = errorBuilder
        this.privacySummaryTextView.visibility = View.GONE
      })
  }

  /**
   * Inner so it can call the enclosing dialog's loadPrivacyContent.
   */
  inner class RetrySpan : ClickableSpan() {
    override fun onClick(widget: View) {
      loadPrivacyContent()
    }
  }

  inner class PrivacyLinkSpan(private val activity: AppActivity) : ClickableSpan() {
    override fun onClick(widget: View) {
      // Starts PageActivity with no extras, so that screen requests the privacy page itself
      // instead of receiving this dialog's page.
      activity.startActivity(activity.intentFor<PageActivity>())
    }
  }
}
