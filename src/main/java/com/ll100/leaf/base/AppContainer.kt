package com.ll100.leaf.base

import android.content.pm.PackageInfo
import com.ll100.leaf.client.ApiClient
import com.ll100.leaf.client.TokenHolder
import com.ll100.leaf.route.ActivityTracker
import com.ll100.leaf.route.MixpanelTracker
import com.tencent.mm.opensdk.openapi.IWXAPI
import java.io.File

/**
 * Implemented by the Application; BaseActivity reaches every shared service through it.
 */
interface AppContainer {
  val api: TokenHolder
  fun runInBackground(runnable: Runnable)
  val storage: AppSettings
  val cache: AccountSession
  val wxApi: IWXAPI
  val packageInfo2: PackageInfo
  val requestManager: ApiClient
  val cacheDir2: File
  fun setCacheDir(dir: File)
  val settings: ThemeSettings
  val mixpanel: MixpanelTracker
  val analytics: ActivityTracker
  /**
   * Shared bucket registry that hands each activity its BucketStore.
   */
  val bucketRegistry: BucketManager
}
