/*
 * Shows an article page as HTML in a web view once the account session is ready. The page comes
 * from the intent extra "page". When that extra is absent, the page with slug "privacy" is
 * requested instead. Either way, the result is delivered on the main thread, where it sets the
 * toolbar title and loads contentHtml into the web view.
 */
package com.ll100.leaf.ui.others

import android.os.Bundle
import androidx.core.content.ContextCompat
import app.resources.ResourceIds
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model.Article as Page
import com.ll100.leaf.request.PageRequest
import com.ll100.leaf.ui.common.widget.CommonWebView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import viewbinding.bindView

class PageActivity : AccountActivity() {
  val webView by bindView<CommonWebView>(ResourceIds.web_view)

  override fun initContentView() {
    super.initContentView()
    setContentView(R.layout.activity_page)
  }

  @Throws(AccountInvalidException::class)
  override fun onSessionReady(savedInstanceState: Bundle?) {
    super.onSessionReady(savedInstanceState)

    this.setStatusBarColor(ContextCompat.getColor(this, R.color.white))

    val intent = intent
    val extras = intent.extras
    // A missing extras bundle or a missing "page" key both give null here, which sends fetchPage
    // down its request path; PrivacyDialog's link opens this activity with no extras, so it always
    // takes that path.
    val page = extras?.getSerializable("page") as Page?

    val webSettings = webView.settings
    // Turns off the WebView's offer to remember passwords typed into forms.
    webSettings.savePassword = false

    // The subscriber touches views, so it must run on the main thread; the success branch calls
    // dismissDialog, sets the title and renders the page, while any error goes to showError.
    this.fetchPage(page)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(Consumer {
        dismissDialog()
        setToolbarTitle(it.title)
        webView.loadDataWithBaseURL(
          /* baseUrl = */ "",
          /* data = */ it.contentHtml,
          /* mimeType = */ "text/html",
          /* encoding = */ "UTF-8",
          /* historyUrl = */ null)
      }, Consumer { showError(it) })
  }

  // Uses the given page, or requests the privacy page when none was passed in
  private fun fetchPage(page: Page?): Observable<Page> {
    val rx: Observable<Page>
    if (page != null) {
      rx = Observable.just(page)
    } else {
      val pageRequest = PageRequest()
      pageRequest.setPagePath()
      pageRequest.setSlug("privacy")
      rx = request(pageRequest)
    }
    return rx
  }

}
