/*
 * Drives the app through AppDriver and ScreenStack under Robolectric to test the upgrade flow
 * against the driver's server. publish marks a seeded release record as published and, optionally,
 * forced. nextDay moves Joda's clock a day ahead so the daily check is due again. checks counts
 * upgrade-check POSTs in the server's request log. launchOffer starts the app and returns the
 * UpdateDialogActivity behind a newly shown dialog, making it the driver's current screen so the
 * later clicks and file checks act on it.
 */
package com.ll100.leaf

import android.app.Activity
import android.app.Dialog
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import androidx.appcompat.app.AlertDialog
import com.ll100.leaf.ui.common.StudentMainActivity
import com.ll100.leaf.ui.common.account.SessionActivity
import com.ll100.leaf.ui.common.other.UpdateDialogActivity
import org.joda.time.DateTimeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.io.File

/**
 * The version upgrade check: the version broadcast asks the upgrade service stand-in, at
 * most once a day, for releases newer than the installed one and offers them.
 */
@RunWith(RobolectricTestRunner::class)
class UpgradeCheckTest {
  /**
   * JUnit 4 makes one test object per method, so each test gets its own started driver and server
   * data.
   */
  private val driver = AppDriver().start()
  private val screens = ScreenStack(driver)

  @After
  fun stop() {
    // Undoes nextDay's offset; Joda's clock is static, so without this the following tests would
    // run a day ahead.
    DateTimeUtils.setCurrentMillisSystem()
    driver.stop()
  }

  private fun publish(version: String, force: Boolean = false) {
    // first throws NoSuchElementException when no seeded release has exactly this version string.
    val release = driver.server.data.records("releases").first { it.get("version").asString == version }
    release.addProperty("_published", true)
    release.addProperty("_force", force)
  }

  /**
   * The offset is taken from the real time and is not added up: calling it twice still leaves the
   * clock 86,400,000 ms, one day, ahead.
   */
  private fun nextDay() = DateTimeUtils.setCurrentMillisOffset(24L * 60 * 60 * 1000)

  /**
   * Only exact matches count, so a request to another path or with another method is not a check.
   */
  private fun checks() = driver.server.requestLog.count { it == "POST /api/v1/upgrade_info/check" }

  /**
   * Throws ClassCastException if the latest dialog Robolectric recorded is not an AlertDialog.
   */
  private fun updateDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

  /**
   * Starts the app; returns the update screen this start opened, by the dialog it shows (the
   * driver may open the home or login screen after it), or null.
   */
  private fun launchOffer(): UpdateDialogActivity? {
    // Kept to tell a dialog shown by this launch from one left over from an earlier launch in the
    // same test.
    val before = ShadowDialog.getLatestDialog()
    driver.launch()
    val dialog = ShadowDialog.getLatestDialog()?.takeIf { it !== before && it.isShowing } ?: return null
    var context = dialog.context
    // A dialog's context can be a wrapper around its activity, so wrappers are peeled off until an
    // Activity or a plain context is reached.
    while (context is ContextWrapper && context !is Activity) context = context.baseContext
    // A dialog owned by any other screen gives null, which the tests read as no offer.
    return (context as? UpdateDialogActivity)?.also { driver.current = it }
  }

  private fun texts(dialog: Dialog): List<String> = screens.texts(dialog.window!!.decorView)

  @Test
  fun aNewerReleaseIsOfferedAndItsDownloadGoesToTheInstaller() {
    assertTrue(screens.signIn("student", "student123") is StudentMainActivity)

    publish("1.1.0")
    nextDay()
    assertTrue(launchOffer() != null)
    val texts = texts(updateDialog())
    assertEquals("检查到新版本", texts[0])
    assertTrue(texts[1].startsWith("版本: 1.1.0\n"))
    assertTrue(texts[1].contains("作业列表可按科目筛选；修复部分机型录音失败的问题。"))

    updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    // One settle may not finish the download, so settle repeats until the installer intent appears
    // or five seconds of wall-clock time pass. If it times out, install!! fails the test.
    var install: Intent? = null
    val end = System.currentTimeMillis() + 5000
    while (install == null && System.currentTimeMillis() < end) {
      driver.settle()
      install = shadowOf(driver.app).nextStartedActivity
    }
    assertEquals(Intent.ACTION_VIEW, install!!.action)
    assertEquals("application/vnd.android.package-archive", install.type)
    // The installer gets a content URI, not a file path, and the file is named after the offered
    // version.
    assertEquals("content://com.ll100.bang_talk.fileprovider/apk/leaf-1.1.0.apk", install.data.toString())
    // Checks that the apk was really written under the current screen's external apk folder, not
    // only handed to the installer.
    assertTrue(File(driver.current.getExternalFilesDir("apk"), "leaf-1.1.0.apk").length() > 0)
  }

  @Test
  fun withNothingNewerNothingOpensAndTheServerIsAskedOnceADay() {
    driver.launch()
    assertTrue(driver.current is SessionActivity)
    // The first run asks the server once even when nothing newer exists.
    assertEquals(1, checks())

    // A second run the same day asks nothing, though a release came out meanwhile.
    publish("1.1.0")
    driver.launch()
    assertTrue(driver.current is SessionActivity)
    assertEquals(1, checks())

    nextDay()
    // Once a day has passed the check is due again and finds the release published in between.
    assertTrue(launchOffer() != null)
    assertEquals(2, checks())
    // Putting it off closes the offer.
    updateDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
    driver.settle()
    assertTrue(driver.current.isFinishing)
  }

  @Test
  fun aForcedUpdateCannotBePutOffAndComesBackUntilTheAppIsUpdated() {
    // There is no sign-in or clock change here: the first launch's check already finds the forced
    // release.
    publish("1.1.0", force = true)
    assertTrue(launchOffer() != null)
    assertEquals("必须更新才能使用", texts(updateDialog())[0])
    // isShown is false when the button is hidden or not attached, so a forced offer has no way to
    // be put off.
    assertFalse(updateDialog().getButton(DialogInterface.BUTTON_NEGATIVE).isShown)

    // Shown again on the next run from what was kept, without asking the server.
    driver.server.requestLog.clear()
    assertTrue(launchOffer() != null)
    assertEquals("必须更新才能使用", texts(updateDialog())[0])
    assertEquals(0, checks())

    // Once the app is the new version, the kept update no longer applies.
    shadowOf(driver.app.packageManager).getInternalMutablePackageInfo(driver.app.packageName).versionName = "1.1.0"
    // Setting the installed versionName to the forced release's version makes the kept offer
    // stale, so the launch lands on the login screen.
    assertTrue(driver.launch() is SessionActivity)
  }

  @Test
  fun anAndroidOlderThanLollipopIsWarnedOnTheLoginScreen() {
    // The real SDK_INT is saved so the finally block restores it even if initAnalytics throws.
    // SDK_INT is a static final field, so it can only be set by reflection.
    val sdk = Build.VERSION.SDK_INT
    // The release string stays at 4.4.2 and shows up in the warning text checked below.
    ShadowBuild.setVersionRelease("4.4.2")
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 19)
    try {
      // SDK_INT is faked only around initAnalytics and restored before launch, yet the login
      // screen still warns, so the old version is taken in during this call.
      driver.app.initAnalytics()
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
    driver.launch()
    val warning = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
    assertEquals("兼容提示", warning.title)
    assertTrue(warning.message.startsWith("您当前系统版本为 Android 4.4.2, 系统版本过低"))
  }
}
