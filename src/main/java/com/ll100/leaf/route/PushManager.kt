package com.ll100.leaf.route

import android.content.Context
import android.content.pm.PackageInfo
import com.ll100.leaf.MainApplication
import com.ll100.leaf.base.AccountListener
import com.ll100.leaf.base.AppSettings
import com.ll100.leaf.model.User
import com.ll100.small_coin.PushRegistrar
import com.ll100.small_coin.model.AppReleasePack
import io.reactivex.android.schedulers.AndroidSchedulers
import timber.log.Timber

/**
 * Drives the push and upgrade client: registers this device with PushRegistrar and asks it for
 * new releases.
 */
class PushManager : AccountListener {
  lateinit var client: PushRegistrar
  private lateinit var context: Context

  fun start(settings: AppSettings, uuid: String, packageInfo: PackageInfo, app: MainApplication) {
    context = app
    client = PushRegistrar(app)
    client.initialize(settings.config.getProperty("CLIENT_ID"), settings.config.getProperty("CLIENT_SECRET"))
    client.setDeviceInfo(packageInfo.versionName ?: "", packageInfo.versionCode.toString(), uuid)
  }

  /**
   * Sends the push token with the upgrade check; the callback gets the releases the server
   * offers, on the main thread.
   */
  fun checkNewReleases(callback: (Context, AppReleasePack) -> Unit) {
    client.updatePushToken()
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({ callback(context, it) }, { Timber.e(it, "checkNewReleases") })
  }

  override fun onAccountLoaded(account: User) {
  }

  override fun onAccountSwitched(newAccount: User, oldAccount: User?) {
  }

  override fun onRefresh() {
  }
}
