/*
 * Combines fixed build configuration from a properties file with user-switchable flags in shared
 * preferences, plus two in-memory flags that reset on each process start. The getters read
 * preferences on every access, and the setters write with apply, so a new value is seen at once in
 * memory but reaches disk later. The factory loads the properties stream and closes it before it
 * builds the instance.
 */
package com.ll100.leaf.base

import android.content.SharedPreferences
import java.io.File
import java.io.InputStream
import java.util.Properties

/**
 * The app's settings: `config` is read from the bundled settings.properties (API base URL, client
 * id and secret, WeChat app id); the switches a user or tester sets are kept in shared preferences.
 */
class AppSettings(val config: Properties, private val preferences: SharedPreferences, val filesDir: File) {

  /**
   * The staging server is used while debug mode is on.
   */
  val leafApiBaseUrl: String
    get() = config.getProperty(if (isStagingEnabled()) "LEAF_API_STAGING_BASE_URL" else "LEAF_API_BASE_URL")

  val wechatAppId: String
    get() = config.getProperty("WECHAT_APP_ID")

  var isDebugMode: Boolean
    get() = preferences.getBoolean("settings.debug_mode", false)
    set(value) = preferences.edit().putBoolean("settings.debug_mode", value).apply()

  var isAntiBlueLightEnabled: Boolean
    get() = preferences.getBoolean("settings.anti_blue_light", false)
    set(value) = preferences.edit().putBoolean("settings.anti_blue_light", value).apply()

  var isSeniorMode: Boolean
    get() = preferences.getBoolean("settings.senior_mode", false)
    set(value) = preferences.edit().putBoolean("settings.senior_mode", value).apply()

  var offlineMode: Boolean = false

  /**
   * Set when the server demands a forced update; every screen then asks for it again.
   */
  var mustUpgrade: Boolean = false

  /**
   * Staging is tied to debug mode, so turning debug mode on also switches leafApiBaseUrl to the
   * staging key.
   */
  fun isStagingEnabled(): Boolean = isDebugMode

  /**
   * Devices too old for the app (offline mode) get the low-version warning.
   */
  fun needsVersionCheck(): Boolean = offlineMode

  /**
   * mkdirs is called on every call, so the folder exists before use; it does nothing when the
   * folder is already there.
   */
  fun recordingDir(): File = File(filesDir, "recordings").apply { mkdirs() }

  companion object {
    fun factory(inputStream: InputStream, preferences: SharedPreferences, filesDir: File): AppSettings {
      val config = Properties()
      inputStream.use { config.load(it) }
      return AppSettings(config, preferences, filesDir)
    }
  }
}
