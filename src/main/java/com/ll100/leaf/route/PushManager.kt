/*
 * Runs the push setup once at app start and then follows account events. start sets the API base
 * URL and PushRegistrar from the settings properties, picks a push provider by device maker,
 * initializes it and syncs topics for any stored account. client and provider are lateinit, so the
 * account callbacks and checkNewReleases work only after start. A topic sync goes to the server
 * first, and the provider then subscribes to the topics the server returns.
 */
package com.ll100.leaf.route

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import com.ll100.leaf.MainApplication
import com.ll100.leaf.base.AccountListener
import com.ll100.leaf.base.AppSettings
import com.ll100.leaf.model.User
import com.ll100.small_coin.HuaweiPushProvider
import com.ll100.small_coin.LeanCloudPushProvider
import com.ll100.small_coin.OppoPushProvider
import com.ll100.small_coin.PushProvider
import com.ll100.small_coin.PushRegistrar
import com.ll100.small_coin.VivoPushChannel
import com.ll100.small_coin.XiaomiPushChannel
import com.ll100.small_coin.api.ApiClient
import com.ll100.small_coin.json.DeviceJson
import com.ll100.small_coin.model.AppReleasePack
import com.ll100.small_coin.model.Device
import com.vivo.push.PushClient
import io.reactivex.android.schedulers.AndroidSchedulers
import timber.log.Timber

/**
 * Drives the push and upgrade client: registers this device with PushRegistrar, starts the push
 * service of the device's maker (LeanCloud on any other phone), keeps the device's topics on the
 * signed-in account's channels and asks for new releases.
 */
class PushManager : AccountListener {
  lateinit var client: PushRegistrar
  lateinit var provider: PushProvider
  private lateinit var context: Context

  fun start(settings: AppSettings, uuid: String, packageInfo: PackageInfo, app: MainApplication) {
    context = app
    ApiClient.baseUrl = settings.config.getProperty("SMALL_COIN_API_BASE_URL")
    client = PushRegistrar(app)
    client.initialize(settings.config.getProperty("CLIENT_ID"), settings.config.getProperty("CLIENT_SECRET"))
    // A null versionName is sent as an empty string, and the version code is sent as text.
    client.setDeviceInfo(packageInfo.versionName ?: "", packageInfo.versionCode.toString(), uuid)

    // client must be built before the provider is chosen, because OppoPushProvider receives it.
    provider = chooseProvider(settings, app)
    provider.initialize()
    // An account kept from an earlier run is not loaded again, so its topics are synced here.
    app.session.accountStore.get()?.let { syncTopics(it.channels) }
  }

  private fun chooseProvider(settings: AppSettings, app: MainApplication): PushProvider {
    val config = settings.config
    // MANUFACTURER is lowercased so that, for example, Xiaomi and XIAOMI both match xiaomi.
    val maker = Build.MANUFACTURER.orEmpty().lowercase()
    return when {
      // The EMUI check comes first, whatever the maker string says, and this provider also
      // receives the topics last registered.
      HuaweiPushProvider.isEmuiDevice() -> HuaweiPushProvider(app, registeredTopics())
      maker == "xiaomi" -> XiaomiPushChannel(app, config.getProperty("XIAOMI_APP_ID"), config.getProperty("XIAOMI_APP_KEY"))
      maker == "vivo" -> VivoPushChannel(app, PushClient.getInstance(app))
      maker == "oppo" -> OppoPushProvider(app, config.getProperty("OPPO_APP_KEY"), config.getProperty("OPPO_APP_SECRET"), client)
      else -> LeanCloudPushProvider(app, config.getProperty("LEANCLOUD_APP_ID"), config.getProperty("LEANCLOUD_APP_KEY"))
    }
  }

  /**
   * The topics of the device as last registered, which is what the push service was told.
   */
  private fun registeredTopics(): List<String> {
    // When nothing has been registered yet, the topic list is empty.
    val json = client.sharedPreferences.getString(PushRegistrar.deviceInfoKey, null) ?: return listOf()
    return DeviceJson.fromJson<Device>(json, Device::class.java).topics
  }

  /**
   * The server keeps the device's topics; the push service subscribes to what it answers.
   */
  private fun syncTopics(topics: List<String>) {
    // Errors are logged and dropped, and the provider's topics then stay as they were.
    client.updateTopicsIfChanged(provider.code, topics)
      .subscribe({ provider.syncTopics(it.topics) }, { Timber.e(it, "syncTopics") })
  }

  /**
   * Sends the push token with the upgrade check; the callback gets the releases the server
   * offers, on the main thread.
   */
  fun checkNewReleases(callback: (Context, AppReleasePack) -> Unit) {
    // Failures are only logged, so the callback is not called when the check fails.
    client.updatePushToken()
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({ callback(context, it) }, { Timber.e(it, "checkNewReleases") })
  }

  override fun onAccountLoaded(account: User) {
    syncTopics(account.channels)
  }

  /**
   * A reloaded account asks the server only when its channels changed.
   */
  override fun onAccountSwitched(newAccount: User, oldAccount: User?) {
    // The lists are compared by content, and a null old account always counts as different, so a
    // first switch syncs.
    if (newAccount.channels != oldAccount?.channels) syncTopics(newAccount.channels)
  }

  /**
   * On log out the device leaves every topic, so no one's pushes reach it.
   */
  override fun onRefresh() {
    // Local topics are cleared first, and then the server is told the empty list.
    provider.clearTopics()
    syncTopics(listOf())
  }
}
