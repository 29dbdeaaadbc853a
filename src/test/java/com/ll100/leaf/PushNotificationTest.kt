/*
 * Checks push handling under Robolectric: how the device registers on the driver's server, how its
 * topics follow the signed-in account on both the server record and the push client, and which
 * screen a clicked push opens. The init block gives each user record its channels before any test
 * signs in, and the helpers read back the single devices record and the LeanCloud installation
 * channels. Robolectric only records started activities and services, so the helpers pop the
 * recorded intent, resolve it to an activity class and build that activity by hand. Posted
 * notifications are read through the shadow NotificationManager.
 */
package com.ll100.leaf

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.avos.avoscloud.AVInstallation
import com.google.gson.JsonArray
import com.google.gson.JsonPrimitive
import com.ll100.leaf.base.AppActivity
import com.ll100.leaf.route.PushManager
import com.ll100.leaf.ui.common.LaunchActivity
import com.ll100.leaf.ui.common.SendTokenService
import com.ll100.leaf.ui.student_me.NoticesDetailActivity
import com.ll100.small_coin.MiPushNormalMessageReceiver
import com.xiaomi.mipush.sdk.MiPushClient
import com.xiaomi.mipush.sdk.MiPushMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.time.Duration

/**
 * Push notifications: the device registers with the push service stand-in, its topics
 * follow the signed-in account, and a clicked push opens the screen its link names.
 */
@RunWith(RobolectricTestRunner::class)
class PushNotificationTest {
  private val driver = AppDriver().start()
  private val screens = ScreenStack(driver)

  /**
   * Runs before each test's sign-in, so the loaded account already carries these channels; the
   * assertions tie 1001 to the student login and 1002 to the teacher login.
   */
  init {
    // The push channels the server gives each account.
    channels(1001, "students", "school_201", "clazz_301")
    channels(1002, "teachers", "school_201")
  }

  /**
   * Gson's JsonObject.add replaces an existing member, so a later call such as channels(1002,
   * "teachers") swaps the whole list; the !! fails the test if the user id is absent.
   */
  private fun channels(userId: Long, vararg names: String) =
    driver.server.data.find("users", userId)!!.add("channels", JsonArray().apply { names.forEach { add(JsonPrimitive(it)) } })

  @After
  fun stop() = driver.stop()

  private val notificationManager: NotificationManager
    get() = driver.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  /**
   * single fails on zero or several device records, so every read also checks that the app keeps
   * one device.
   */
  private fun device() = driver.server.data.records("devices").single()

  private fun deviceTopics(): List<String> = device().getAsJsonArray("topics").map { it.asString }

  /**
   * Read from the current LeanCloud installation; null if no channels were ever stored there.
   */
  private fun leanCloudChannels(): List<Any?>? = AVInstallation.getCurrentInstallation().getList("channels")

  /**
   * Opens a screen the app asked for by action, as the system would: the activity whose intent
   * filter takes it.
   */
  private fun openStartedIntent(): Activity {
    // nextStartedActivity pops the oldest recorded start, so each call consumes one intent.
    val intent = shadowOf(driver.app).nextStartedActivity
    val target = driver.app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
    // setup runs the activity through its lifecycle; it becomes current before follow moves on to
    // anything it starts in turn.
    driver.current = Robolectric.buildActivity(Class.forName(target).asSubclass(Activity::class.java), intent).setup().get()
    return driver.follow()
  }

  /**
   * Taps the notification shown last.
   */
  private fun tapNotification(): Activity {
    val notification = shadowOf(notificationManager).allNotifications.last()
    // Sending the PendingIntent only records the start, which openStartedIntent then turns into a
    // running activity.
    notification.contentIntent.send()
    return openStartedIntent()
  }

  private fun pushThroughLeanCloud(action: String, data: String) {
    // The JSON payload travels under the LeanCloud data extra; settle lets the receiver and any
    // posted work finish.
    driver.app.sendBroadcast(Intent(action).putExtra("com.avos.avoscloud.Data", data))
    driver.settle()
  }

  @Test
  fun afterLogInTheDeviceFollowsTheAccountAndAClickedNoticePushOpensThatNotice() {
    screens.signIn("student", "student123")

    assertEquals("leancloud", device().get("pusher").asString)
    assertEquals(listOf("students", "school_201", "clazz_301"), deviceTopics())
    assertEquals(listOf("students", "school_201", "clazz_301"), leanCloudChannels())

    // The url's id query value, 501, must come out as the noticeId long extra.
    pushThroughLeanCloud("com.avos.UPDATE_STATUS", """{"alert":"寒假放假安排","url":"ll100://notice/open?id=501"}""")
    assertEquals("寒假放假安排", shadowOf(shadowOf(notificationManager).allNotifications.last()).contentText)
    assertTrue(tapNotification() is NoticesDetailActivity)
    // getLongExtra falls back to 0, so a missing extra fails the check.
    assertEquals(501L, driver.current.intent.getLongExtra("noticeId", 0))
    assertTrue(driver.server.requestLog.contains("GET /v3/account/notices/501"))
  }

  @Test
  fun theTopicsFollowLogOutAChangeOfChannelsAndTheNextAccount() {
    screens.signIn("student", "student123")

    // The home screen checks the account a second after it opens, before the log out.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    (driver.current as AppActivity).logout()
    driver.follow()
    // After log out the device keeps its record but holds no topics.
    assertEquals(listOf<String>(), deviceTopics())
    assertEquals(listOf<Any?>(), leanCloudChannels())

    screens.submitLogin("teacher", "teacher123")
    assertEquals(listOf("teachers", "school_201"), deviceTopics())

    // A reloaded account with the same channels asks nothing; with new ones the topics follow.
    driver.server.requestLog.clear()
    driver.app.sendUserRefreshBroadcast()
    driver.settle()
    // With unchanged channels no PATCH to the device endpoint is sent.
    assertFalse(driver.server.requestLog.contains("PATCH /api/v1/devices/my"))
    channels(1002, "teachers")
    driver.app.sendUserRefreshBroadcast()
    driver.settle()
    assertEquals(listOf("teachers"), deviceTopics())
    assertEquals(listOf("teachers"), leanCloudChannels())
    // Changed topics update the same device record instead of adding one.
    assertEquals(1, driver.server.data.records("devices").size)
  }

  @Test
  fun onAXiaomiPhoneItsTokenAndTopicsReachTheServerAndAClickedMessageOpensItsLink() {
    screens.signIn("teacher", "teacher123")
    // Set before the PushManager below is built, and the test then expects the xiaomi pusher on
    // the device.
    ShadowBuild.setManufacturer("Xiaomi")
    driver.app.smallCoinManager = PushManager().apply { start(driver.app.settings, driver.app.getOrCreateUuid(), driver.app.packageInfo, driver.app) }
    driver.settle()

    // The Xiaomi receiver hands the registration id to SendTokenService, as the system would.
    val tokenIntent = generateSequence { shadowOf(driver.app).nextStartedService }.first { it.action == "com.ll100.small-corn.RECEIVE_TOKEN" }
    // startCommand(0, 1) calls onStartCommand with flags 0 and start id 1.
    Robolectric.buildService(SendTokenService::class.java, tokenIntent).create().startCommand(0, 1)
    driver.settle()
    assertEquals("xiaomi", device().get("pusher").asString)
    assertEquals(tokenIntent.getStringExtra("token"), device().get("_pusher_device_token").asString)
    assertEquals(listOf("teachers", "school_201"), deviceTopics())
    assertEquals(listOf("teachers", "school_201"), MiPushClient.getAllTopic(driver.app))

    // Query values reach the textbook screen as string extras, so 601 and 301 are compared as
    // strings.
    MiPushNormalMessageReceiver().onNotificationMessageClicked(driver.app, MiPushMessage("""{"url":"ll100://textbook/open?series=英语七年级上册&schoolbook=601&clazz=301"}"""))
    // HandlePushMessageActivity hands the link to the router, which asks for the teacher's textbook screen.
    val message = shadowOf(driver.app).nextStartedActivity
    Robolectric.buildActivity(Class.forName(driver.app.packageManager.resolveActivity(message, 0)!!.activityInfo.name).asSubclass(Activity::class.java), message).setup()
    // Building the message activity is what starts the textbook dialog, which is read back as the
    // next recorded start.
    val textbook = shadowOf(driver.app).nextStartedActivity
    assertEquals(com.ll100.leaf.ui.teacher_taught.TextbookContainerDialog::class.java.name, textbook.component!!.className)
    assertEquals("英语七年级上册", textbook.getStringExtra("series"))
    assertEquals("601", textbook.getStringExtra("schoolbookId"))
    assertEquals("301", textbook.getStringExtra("clazzId"))
  }

  @Test
  fun theAppsOwnPushesOpenTheLaunchScreenWithTheNoticeLinkOrWithoutOne() {
    screens.signIn("student", "student123")

    // An own push with event notice_published and notice_id opens the notice detail when tapped.
    pushThroughLeanCloud("com.ll100.leaf.PUSH_BACKGROUND", """{"alert":"寒假放假安排","event":"notice_published","notice_id":"501"}""")
    assertTrue(tapNotification() is NoticesDetailActivity)
    assertEquals(501L, driver.current.intent.getLongExtra("noticeId", 0))

    pushThroughLeanCloud("com.ll100.leaf.PUSH_BACKGROUND", """{"alert":"新作业：第三单元听写","event":"workathon_created"}""")
    val notification = shadowOf(notificationManager).allNotifications.last()
    assertEquals("新作业：第三单元听写", shadowOf(notification).contentText)
    // A workathon_created push targets LaunchActivity and carries no data URI.
    val launch = shadowOf(notification.contentIntent).savedIntent
    assertEquals(LaunchActivity::class.java.name, launch.component!!.className)
    assertNull(launch.data)

    // A push of another event, or without text, shows nothing.
    notificationManager.cancelAll()
    pushThroughLeanCloud("com.ll100.leaf.PUSH_BACKGROUND", """{"alert":"无关消息","event":"other"}""")
    pushThroughLeanCloud("com.ll100.leaf.PUSH_BACKGROUND", """{"event":"user_refresh"}""")
    assertEquals(0, shadowOf(notificationManager).allNotifications.size)
  }
}
