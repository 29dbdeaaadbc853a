/*
 * Checks that a fresh install with no saved session opens the login screen first.
 */
package com.ll100.leaf

import com.ll100.leaf.ui.common.account.SessionActivity
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
  private val driver = AppDriver().start()

  @After
  fun stop() = driver.stop()

  @Test
  fun newInstallOpensTheLoginScreen() {
    // launch returns the activity that was started, checked here by type.
    assertTrue(driver.launch() is SessionActivity)
  }
}
