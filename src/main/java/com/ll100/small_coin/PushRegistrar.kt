/*
 * Registers the app's device with the server through ApiClient, caches the returned Device in
 * shared preferences, and uses that device's authorization header for upgrade-check, push-device
 * and topic requests. initialize and setDeviceInfo must run first, because they set the lateinit
 * preferences, credentials and user-agent parts. registerDevice is the shared entry point: a
 * RegisterState and a ReplaySubject let later callers get the device already found.
 * ensureRegisterDevice chooses between the cached device and a fresh request. The update methods
 * compare the device's pusher, token or topics and call the server only when they differ, storing
 * the reply back in the cache.
 */
package com.ll100.small_coin

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.google.gson.JsonParseException
import com.ll100.small_coin.api.ApiClient
import com.ll100.small_coin.api.DeviceRegisterRequest
import com.ll100.small_coin.api.DeviceUpdateRequest
import com.ll100.small_coin.api.UpgradeCheckRequest
import com.ll100.small_coin.json.DeviceJson
import com.ll100.small_coin.json.RegisterState
import com.ll100.small_coin.model.AppReleasePack
import com.ll100.small_coin.model.Device
import io.reactivex.Observable
import io.reactivex.subjects.ReplaySubject

class PushRegistrar(private val context: Context) {

  companion object {
    val digestKey = "small_corn_device_digest"
    val deviceInfoKey = "small_corn_device_info"
    /**
     * Stored under versionKey; changing this value makes ensureRegisterDevice ignore any cached
     * device and register again.
     */
    val currentVersion = "20200428"
    val versionKey = "small_corn_version"
  }

  private val api = ApiClient()

  private lateinit var uid: String
  private lateinit var appVersion: String
  private lateinit var appRevision: String

  lateinit var clientId: String
  lateinit var clientSecret: String

  lateinit var sharedPreferences: SharedPreferences

  var registerState: RegisterState = RegisterState.PENDING
  var deviceSubject: ReplaySubject<Device> = ReplaySubject.create()

  /**
   * Joins uid, app version, app revision and the Android release with '/', e.g. "u1/1.2/34/10";
   * ensureRegisterDevice uses it as the digest, so a change in any part forces a new registration,
   * and setDeviceInfo must have run before.
   */
  fun buildUserAgent(): String {
    val userAgent = StringBuilder()
    userAgent.append(uid).append('/')
    userAgent.append(appVersion).append('/')
    userAgent.append(appRevision).append('/')
    userAgent.append(Build.VERSION.RELEASE)
    return userAgent.toString()
  }

  /**
   * Reuses or registers the device, then sends the upgrade check with that device's authorization
   * header.
   */
  fun updatePushToken(): Observable<AppReleasePack> {
    return registerDevice().flatMap { device ->
      sendPushToken(device.httpAuthorizationHeader())
    }
  }

  fun ensureRegisterDevice(): Observable<Device> {
    val userAgent = buildUserAgent()
    // the cached device is only reused while the stored version and digest still match
    val expireVersionChange = sharedPreferences.getString(versionKey, null) != currentVersion
    // Example: a stored version "20200428" and a stored digest equal to the current user agent
    // give false, so the cached JSON is read instead of calling the server.
    val isChanged = expireVersionChange || sharedPreferences.getString(digestKey, null) != userAgent
    if (!isChanged) {
      val deviceInfoJson = sharedPreferences.getString(deviceInfoKey, null)
      try {
        val device = DeviceJson.fromJson<Device>(deviceInfoJson!!, Device::class.java)
        return Observable.just(device)
      } catch (ex: JsonParseException) {
        // unreadable cache: register the device again
      }
    }

    // All three keys are written together only after a successful registration, so the next call
    // with the same user agent reuses this device.
    return requestRegisterDevice().doOnNext { device ->
      val editor = sharedPreferences.edit()
      editor.putString(versionKey, currentVersion)
      editor.putString(digestKey, userAgent)
      editor.putString(deviceInfoKey, DeviceJson.toJson(device))
      editor.apply()
    }
  }

  fun initialize(clientId: String, clientSecret: String) {
    this.clientId = clientId
    this.clientSecret = clientSecret

    sharedPreferences = context.getSharedPreferences("com.ll100.small_coin", Context.MODE_PRIVATE)
  }

  fun setDeviceInfo(appVersion: String, appRevision: String, uid: String) {
    this.appVersion = appVersion
    this.appRevision = appRevision
    this.uid = uid
  }

  /**
   * Once REQUESTING or COMPLETED, callers share deviceSubject, which replays the device to late
   * subscribers; only PENDING starts ensureRegisterDevice, and the returned task must be
   * subscribed for the subject to get a value. An error sets the state back to PENDING, so a later
   * call tries again.
   */
  fun registerDevice(): Observable<Device> {
    if (registerState == RegisterState.REQUESTING) {
      return deviceSubject
    } else if (registerState == RegisterState.COMPLETED) {
      return deviceSubject
    } else {
      // A new subject is made here so an error from an earlier attempt is not replayed to new
      // subscribers.
      deviceSubject = ReplaySubject.create()
      registerState = RegisterState.REQUESTING
      val task = ensureRegisterDevice().doOnNext {
        registerState = RegisterState.COMPLETED
        deviceSubject.onNext(it)
      }.doOnError {
        registerState = RegisterState.PENDING
        deviceSubject.onError(it)
      }
      return task
    }
  }

  fun sendPushToken(token: String): Observable<AppReleasePack> {
    val request = UpgradeCheckRequest()
    request.checkUpgrade(token)
    return api.fetch(request)
  }

  fun updatePushDevice(deviceToken: String, pusher: String, token: String): Observable<Device> {
    val request = DeviceUpdateRequest()
    request.requestMyDevice(token)

    request.setDeviceToken(deviceToken)
    request.setPusher(pusher)

    return api.fetch(request)
  }

  fun updateTopics(pusher: String, topics: List<String>, token: String): Observable<Device> {
    val request = DeviceUpdateRequest()
    request.requestMyDevice(token)

    request.setPusher(pusher)
    request.setTopics(topics)

    return api.fetch(request)
  }

  fun requestRegisterDevice(): Observable<Device> {
    val request = DeviceRegisterRequest()
    request.register(clientId, clientSecret)

    request.setModel(Build.MODEL)
    request.setAppVersion(appVersion)
    request.setBrand(Build.BRAND)
    request.setOs()
    request.setOsVersion(Build.VERSION.RELEASE)
    request.setUid(uid)
    request.setAppRevision(appRevision)

    return api.fetch(request)
  }

  fun updateDeviceIfChanged(token: String, pusher: String): Observable<Device> {
    // An update is sent only when the device's token or pusher differs from the arguments; the
    // returned device replaces the cached JSON, while the version and digest keys are left as they
    // are.
    var task = registerDevice().flatMap { device ->
      if (device.token != token || device.pusher != pusher) {
        updatePushDevice(token, pusher, device.httpAuthorizationHeader()).doOnNext {
          val editor = sharedPreferences.edit()
          editor.putString(deviceInfoKey, DeviceJson.toJson(it))
          editor.apply()
        }
      } else {
        Observable.just(device)
      }
    }
    return task
  }

  fun updateTopicsIfChanged(pusher: String, topics: List<String>): Observable<Device> {
    val task = registerDevice().flatMap { device ->
      if (device.topics != topics || device.pusher != pusher) {
        updateTopics(pusher, topics, device.httpAuthorizationHeader()).doOnNext {
          val editor = sharedPreferences.edit()
          editor.putString(deviceInfoKey, DeviceJson.toJson(it))
          editor.commit()
        }
      } else {
        Observable.just(device)
      }
    }
    return task
  }
}
