/*
 * Runs one launch of the app as a test and prints what the screens show. The driver is stopped in
 * the finally block whether or not the launch or the login throws.
 */
package com.ll100.leaf

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (README): boots MainApplication under Robolectric with the server stand-in,
 * opens LaunchActivity and prints the screen it reaches. With -Dlogin=user:password it then signs
 * in through the login screen and prints the screen that opens.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
  @Test
  fun start() {
    val driver = AppDriver().start()
    try {
      driver.launch()
      println(driver.describe())
      val login = System.getProperty("login")
      if (!login.isNullOrEmpty()) {
        // With limit 2, any further colons stay in the password, so "a:b:c" gives the name "a" and
        // the password "b:c". A value with no colon yields one part, and destructuring it throws.
        val (name, password) = login.split(":", limit = 2)
        ScreenStack(driver).submitLogin(name, password)
        println(driver.describe())
      }
    } finally {
      driver.stop()
    }
  }
}
