/*
 * Declares the application-wide services an activity reaches by casting its Application to this
 * type: API client and token holder, settings, session, trackers, theme, the bucket registry, a
 * background runner and cache and logo files.
 */
package com.ll100.leaf.base

import android.content.pm.PackageInfo
import com.ll100.leaf.client.ApiClient
import com.ll100.leaf.client.TokenHolder
import com.ll100.leaf.route.ActivityTracker
import com.ll100.leaf.route.MixpanelTracker
import com.tencent.mm.opensdk.openapi.IWXAPI
import java.io.File

interface AppContainer {
  val tokenHolder: TokenHolder
  fun runInBackground(runnable: Runnable)
  val settings: AppSettings
  val session: AccountSession
  val wxApi: IWXAPI
  val packageInfo: PackageInfo
  val leafClient: ApiClient
  fun logoFile(): File?
  fun setCacheDir(dir: File?)
  val theme: ThemeSettings
  val mixpanel: MixpanelTracker
  val analytics: ActivityTracker
  val bundleBus: BucketManager
}
