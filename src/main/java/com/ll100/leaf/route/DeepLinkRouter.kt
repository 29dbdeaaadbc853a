/*
 * Maps a deep-link URI to an action by looking up its host plus path in a handler table and
 * passing the query parameters to the matching handler. The table is rebuilt whenever the account
 * state changes: common routes are always registered, then student and/or teacher routes depending
 * on which extras the loaded account carries. attach must run first, because every handler uses
 * the application to start activities or send broadcasts.
 */
package com.ll100.leaf.route

import android.content.Intent
import android.net.Uri
import com.ll100.leaf.MainApplication
import com.ll100.leaf.base.AccountListener
import com.ll100.leaf.model.User
import com.ll100.leaf.ui.common.other.WebViewContainerActivity
import com.ll100.leaf.ui.student_me.NoticesDetailActivity
import com.ll100.leaf.ui.student_taught.TextbookContainerDialog
import org.jetbrains.anko.intentFor

class DeepLinkRouter : AccountListener {
  lateinit var application: MainApplication
  /**
   * Keys are host plus path without a trailing slash, such as "notice/open". When an account has
   * both extras, the teacher "textbook/open" replaces the student one because teacher routes are
   * registered last.
   */
  private val handlers = HashMap<String, (Map<String, String>) -> Unit>()

  /**
   * Only common routes survive a refresh, so role-specific links do nothing until onAccountLoaded
   * runs again.
   */
  override fun onRefresh() {
    handlers.clear()
    registerCommonRoutes()
  }

  override fun onAccountLoaded(account: User) {
    // Clearing first drops routes registered for a previous account's role.
    handlers.clear()

    registerCommonRoutes()
    if (account.studentExtra != null) {
      registerStudentRoutes(account)
    }
    if (account.teacherExtra != null) {
      registerTeacherRoutes()
    }
  }

  override fun onAccountSwitched(newAccount: User, oldAccount: User?) {
  }

  fun dispatch(uri: Uri) {
    // For a URI with host "notice" and path "/open/", the key is "notice/open/", which is trimmed
    // to "notice/open". Only one trailing slash is removed.
    var key = uri.host + uri.path
    key = if (key.endsWith("/")) key.dropLast(1) else key
    // Each query name maps to the value getQueryParameter returns for it, which for a repeated
    // name is the first occurrence.
    val params = uri.queryParameterNames.map { Pair(it, uri.getQueryParameter(it)!!) }.toMap()
    // A key with no registered handler is ignored silently.
    handlers[key]?.invoke(params)
  }

  fun registerCommonRoutes() {
    // url is null when the link has no url parameter, and it is passed on as is.
    handlers["open_link"] = { params ->
      val url = params.get("url")
      val intent = application.intentFor<WebViewContainerActivity>("url" to url)
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      application.startActivity(intent)
    }

    handlers["notice/open"] = { params ->
      val noticeId = params.get("id")!!
      val intent = application.intentFor<NoticesDetailActivity>("noticeId" to noticeId.toLong())
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      application.startActivity(intent)
    }

    handlers["user/refresh"] = {
      application.sendUserRefreshBroadcast()
    }
  }

  fun registerStudentRoutes(account: User) {
    // series and schoolbook are passed on as strings and may be null.
    handlers["textbook/open"] = { params ->
      val series = params.get("series")
      val schoolbookId = params.get("schoolbook")
      val intent = application.intentFor<TextbookContainerDialog>("series" to series, "schoolbookId" to schoolbookId)
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      application.startActivity(intent)
    }

    // These three events only ask the app to refresh user data.
    handlers["workathon/archived"] = {
      application.sendUserRefreshBroadcast()
    }
    handlers["workathon/created"] = {
      application.sendUserRefreshBroadcast()
    }
    handlers["workathon/remind"] = {
      application.sendUserRefreshBroadcast()
    }
  }

  fun registerTeacherRoutes() {
    handlers["textbook/open"] = { params ->
      val series = params.get("series")
      val schoolbookId = params.get("schoolbook")
      val clazzId = params.get("clazz")
      val intent = application.intentFor<com.ll100.leaf.ui.teacher_taught.TextbookContainerDialog>("series" to series, "schoolbookId" to schoolbookId, "clazzId" to clazzId)
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      application.startActivity(intent)
    }
  }

  fun attach(application: MainApplication) {
    // Must be set before any handler runs, since every handler starts activities through it.
    this.application = application
    handlers.clear()
    registerCommonRoutes()
    // An account kept from an earlier run gets its role's routes too, as a clicked push may be
    // what starts the app.
    application.session.accountStore.get()?.let { onAccountLoaded(it) }
  }
}
