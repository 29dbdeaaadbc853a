/*
 * Builds and holds the app-wide services: settings, token store, HTTP API client, account session,
 * trackers, push manager, a SQLite blob store and the WeChat API. onCreate runs the setup steps in
 * a fixed order: preferences and settings come first, then the client and session, because most
 * later steps read settings or attach themselves to the session with addLifecycle. The object also
 * registers itself as a listener on the activity tracker, and after a long time in the background
 * it checks the signed-in account against the server. On EMUI devices it overlays the Huawei
 * config from assets before onCreate runs.
 */
package com.ll100.leaf

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.widget.Toast
import androidx.multidex.MultiDexApplication
import com.facebook.stetho.Stetho
import com.facebook.stetho.okhttp3.StethoInterceptor
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException
import com.iflytek.cloud.SpeechUtility
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountRefreshInterceptor
import com.ll100.leaf.base.AccountSession
import com.ll100.leaf.base.AppContainer
import com.ll100.leaf.base.AppSettings
import com.ll100.leaf.base.BlobDatabase
import com.ll100.leaf.base.BucketManager
import com.ll100.leaf.base.SessionStore
import com.ll100.leaf.base.ThemeSettings
import com.ll100.leaf.client.ApiClient
import com.ll100.leaf.client.BasicAuthInterceptor
import com.ll100.leaf.client.TokenHolder
import com.ll100.leaf.client.TokenRefreshInterceptor
import com.ll100.leaf.model.User
import com.ll100.leaf.request.AccountRequest
import com.ll100.leaf.route.ActivityTracker
import com.ll100.leaf.route.DeepLinkRouter
import com.ll100.leaf.route.ForegroundListener
import com.ll100.leaf.route.MixpanelTracker
import com.ll100.leaf.route.PushManager
import com.ll100.leaf.route.SentryTracker
import com.ll100.leaf.route.ThemeSwitcher
import com.ll100.leaf.ui.common.other.AndroidVersionChecker
import com.ll100.small_coin.HuaweiPushProvider
import com.huawei.agconnect.config.AGConnectServicesConfig
import com.huawei.agconnect.config.LazyInputStream
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.reactivex.Observable
import io.reactivex.functions.Function
import io.reactivex.plugins.RxJavaPlugins
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.jetbrains.anko.db.BLOB
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.createIndex
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.dropTable

class MainApplication : MultiDexApplication(), AppContainer, ForegroundListener {

  override lateinit var settings: AppSettings
  override lateinit var tokenHolder: TokenHolder
  override lateinit var session: AccountSession
  override lateinit var theme: ThemeSettings
  override lateinit var leafClient: ApiClient
  lateinit var smallCoinManager: PushManager
  override lateinit var wxApi: IWXAPI
  lateinit var sharedPreferences: SharedPreferences

  override lateinit var bundleBus: BucketManager

  var logoDir: File? = null

  override val mixpanel = MixpanelTracker()
  override val analytics = ActivityTracker()
  val syncRegistry = SentryTracker()
  val notificationHelper = DeepLinkRouter()

  /**
   * Registration happens at construction, before onCreate adds analytics as the activity lifecycle
   * callbacks, so no resume event can arrive without this listener attached.
   */
  init {
    analytics.addListener(this)
  }

  private fun initRxErrorHandler() {
    // Swallow errors that no subscriber handles
    RxJavaPlugins.setErrorHandler { }
  }

  private fun initSpeech() {
    SpeechUtility.createUtility(this, "appid=YOUR_IFLYTEK_APP_ID")
  }

  /**
   * Must run after initClient, because it reads settings and session. It also calls
   * getOrCreateUuid, which needs sharedPreferences.
   */
  private fun initSmallCoin() {
    smallCoinManager = PushManager()
    smallCoinManager.start(settings, getOrCreateUuid(), packageInfo, this)
    session.addLifecycle(smallCoinManager)
  }

  private fun initTheme() {
    val themeSwitcher = ThemeSwitcher()
    themeSwitcher.setTheme(theme)
    session.addLifecycle(themeSwitcher)
  }

  private fun initNotifications() {
    notificationHelper.attach(this)
    session.addLifecycle(notificationHelper)
  }

  private fun initWxApi() {
    // The same settings id is used both to create the API object and to register the app with it.
    wxApi = WXAPIFactory.createWXAPI(this, settings.wechatAppId, true)
    wxApi.registerApp(settings.wechatAppId)
  }

  private fun showAudioLoadFailedToast() {
    val toast = Toast.makeText(this, "音频库加载失败, 无法使用跟读朗读功能, 请重启程序或者更换手机!", Toast.LENGTH_SHORT)
    toast.show()
  }

  /**
   * All three timeouts are 30 seconds. The Stetho and BASIC logging interceptors are added as
   * network interceptors. A disk cache of 10 * 1024 * 1024 = 10485760 bytes is attached only when
   * cacheDir is non-null.
   */
  private fun createHttpClient(): OkHttpClient {

    val builder = OkHttpClient.Builder()
    builder.connectTimeout(30, TimeUnit.SECONDS)
    builder.readTimeout(30, TimeUnit.SECONDS)
    builder.writeTimeout(30, TimeUnit.SECONDS)

    Stetho.initializeWithDefaults(this)
    builder.addNetworkInterceptor(StethoInterceptor())

    val loggingInterceptor = HttpLoggingInterceptor()
    loggingInterceptor.level = HttpLoggingInterceptor.Level.BASIC
    builder.addNetworkInterceptor(loggingInterceptor)

    val cacheDir = cacheDir
    if (cacheDir != null) {
      val cacheFile = File(cacheDir, "HttpResponseCache")
      builder.cache(Cache(cacheFile, (10 * 1024 * 1024).toLong()))
    }

    return builder.build()
  }

  /**
   * tokenHolder is assigned first, because both the session and the token refresh interceptor take
   * it. The interceptors are added in this order: token refresh, basic auth, account refresh.
   */
  private fun initClient() {
    tokenHolder = SessionStore(sharedPreferences)

    val httpClient = createHttpClient()
    // Gives a string shaped like "<site_id>/1.2.3-45 (Android; U; arm64-v8a-10; zh-CN)": version
    // name, long version code, CPU ABI, OS release, then language and country from the default
    // locale.
    val userAgent = getString(R.string.site_id) + "/" + packageInfo.versionName + "-" + androidx.core.content.pm.PackageInfoCompat.getLongVersionCode(packageInfo) + " (" + "Android" + "; " + "U" + "; " + Build.CPU_ABI + "-" + Build.VERSION.RELEASE + "; " + Locale.getDefault().language + "-" + Locale.getDefault().country + ")"

    leafClient = ApiClient(httpClient, settings.leafApiBaseUrl, userAgent)
    session = AccountSession(leafClient, sharedPreferences, tokenHolder)

    leafClient.interceptors.add(TokenRefreshInterceptor(tokenHolder, leafClient))
    leafClient.interceptors.add(BasicAuthInterceptor(settings.config))
    leafClient.interceptors.add(AccountRefreshInterceptor(leafClient, session))
  }

  private fun initUpdateChecker() {
    // When staging is enabled, mixpanel is neither initialised nor attached to the session.
    if (settings.isStagingEnabled()) return
    mixpanel.init(this, getOrCreateUuid())
    session.addLifecycle(mixpanel)
  }

  fun initEventBus() {
    syncRegistry.init(this)
    session.addLifecycle(syncRegistry)
  }

  /**
   * First broadcasts the update action, limited to this package. It then fetches the account from
   * the server and compares it with the stored one by equality. A stored null never equals the
   * fetched user, so that case logs out.
   */
  fun sendUserRefreshBroadcast() {

    val intent = Intent()
    intent.action = VersionBroadcastReceiver.UPDATE_ACTION
    intent.`package` = packageName
    sendBroadcast(intent)

    var user: User? = session.accountStore.get()

    // The subscription is not kept, so the request cannot be cancelled from here.
    leafClient.sendRequest(AccountRequest().apply { setAccountPath() })
      .flatMap(Function<User, Observable<*>> { u ->
        if (user != u) {
          // 跟原来的账号不同，应该执行登出操作
          session.logout()
          return@Function Observable.just("")
        } else {
          // 依然是登陆用户, 不应该 logout
          session.updateAccount(u)
          user = u
          return@Function session.subjects.requestDefault()
        }
      })
      .subscribe({ }, {
        // 出错时也要做登出工作
        session.logout()
      })

    // The extra holds a fixed JSON event named user_refresh. It is sent only when the account
    // store held a user at the time of the read above.
    if (user != null) {
      val pushIntent = Intent("com.ll100.leaf.PUSH_BACKGROUND")
      pushIntent.putExtra("com.avos.avoscloud.Data", "{\"event\" : \"user_refresh\"}")
      sendBroadcast(pushIntent)
    }
  }

  override fun attachBaseContext(base: Context) {
    super.attachBaseContext(base)
    // The overlay supplies agconnect-services.json from assets. If the asset cannot be opened, the
    // IOException is swallowed and get returns null.
    if (HuaweiPushProvider.isEmuiDevice()) {
      val builder = AGConnectServicesConfig.fromContext(this)

      builder.overlayWith(object : LazyInputStream(this) {
        override fun get(context: Context): InputStream? {
          var inputStream: InputStream? = null
          try {
            inputStream = context.assets.open("agconnect-services.json")
          } catch (e: IOException) {
          }

          return inputStream
        }
      })
    }

  }

  /**
   * Delegates to tokenHolder, so it needs initClient to have run first.
   */
  override fun runInBackground(callback: Runnable) {
    tokenHolder.runIfPresent(callback)
  }

  override fun logoFile(): File? = logoDir

  override fun setCacheDir(dir: File?) {
    logoDir = dir
  }

  /**
   * Every read queries the package manager again. NameNotFoundException for the app's own package
   * is rethrown unchecked.
   */
  override val packageInfo: PackageInfo
    get() = try {
      packageManager.getPackageInfo(packageName, 0)
    } catch (e: PackageManager.NameNotFoundException) {
      throw RuntimeException(e)
    }

  /**
   * Every resume clears all of the app's notifications. The limit is 60 * 60 * 4 = 14400 seconds:
   * a gap of 15000 seconds refreshes the user, while 3600 does not.
   */
  override fun onResumedAfter(seconds: Double) {
    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    notificationManager.cancelAll()

    if (seconds > 60 * 60 * 4) {
      sendUserRefreshBroadcast()
    }
  }

  override fun onCreate() {
    super.onCreate()
    registerActivityLifecycleCallbacks(analytics)

    sharedPreferences = getSharedPreferences("com.ll100.leaf", Context.MODE_PRIVATE)

    // A missing or unreadable settings.properties throws IOException here, which is not caught, so
    // startup fails.
    val inputStream = assets.open("settings.properties")
    settings = AppSettings.factory(inputStream, sharedPreferences, filesDir)
    theme = ThemeSettings.factory(sharedPreferences)

    // Order matters: initClient creates session, and initEventBus, initUpdateChecker,
    // initNotifications, initTheme and initSmallCoin all attach to it. initWxApi and the others
    // read settings, which is set above.
    initRxErrorHandler()
    initClient()
    initEventBus()
    initSpeech()
    initUpdateChecker()
    initAnalytics()
    initNotifications()
    initTheme()
    initFfmpeg()
    initBundleStore()
    initSmallCoin()
    initWxApi()
  }

  /**
   * The first call stores a random UUID with apply, which writes asynchronously. Later calls
   * return the stored value, so the id stays the same until the preferences are cleared.
   */
  fun getOrCreateUuid(): String {
    var id = sharedPreferences.getString("uuid", null)
    if (id != null) {
      return id
    }

    id = UUID.randomUUID().toString()
    val editor = sharedPreferences.edit()
    editor.putString("uuid", id)
    editor.apply()
    return id
  }

  fun initBundleStore() {
    // The schema version is 4. Any version change drops bus_objects and recreates it, so every
    // stored blob is discarded on upgrade. The table has one single-column index each on bucket,
    // layer and name.
    val helper = object : ManagedSQLiteOpenHelper(this@MainApplication, "bundles.sqlite", null, 4) {
      override fun onCreate(db: SQLiteDatabase) {
        db.createTable("bus_objects", false, "bucket" to TEXT, "layer" to TEXT, "name" to TEXT, "blob" to BLOB)
        db.createIndex("bus_objects_bucket", "bus_objects", false, false, "bucket")
        db.createIndex("bus_objects_layer", "bus_objects", false, false, "layer")
        db.createIndex("bus_objects_name", "bus_objects", false, false, "name")
      }

      override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.dropTable("bus_objects", true)
        onCreate(db)
      }
    }

    val blobDatabase = BlobDatabase(helper)
    bundleBus = BucketManager(blobDatabase)
  }

  /**
   * Failure is reported in two ways: asynchronously through onFailure, or synchronously as
   * FFmpegNotSupportedException. Both show the same toast.
   */
  fun initFfmpeg() {
    try {
      FFmpeg.getInstance(applicationContext).loadBinary(object : LoadBinaryResponseHandler() {
        override fun onFailure() {
          showAudioLoadFailedToast()
        }
      })
    } catch (e: FFmpegNotSupportedException) {
      showAudioLoadFailedToast()
    }

  }

  fun initAnalytics() {
    // offlineMode follows AndroidVersionChecker.isBelowLollipop, so it is true on devices where
    // that flag is true.
    settings.offlineMode = AndroidVersionChecker.isBelowLollipop
  }
}
