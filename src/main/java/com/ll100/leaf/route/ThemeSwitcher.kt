/*
 * Writes the theme name for each loaded or switched account and clears it on logout; nothing
 * happens until setTheme supplies the settings.
 */
package com.ll100.leaf.route

import com.ll100.leaf.base.AccountListener
import com.ll100.leaf.base.ThemeSettings
import com.ll100.leaf.model.User

/**
 * Keeps the theme setting on the role of the signed-in account.
 */
class ThemeSwitcher : AccountListener {
  private var theme: ThemeSettings? = null

  fun setTheme(theme: ThemeSettings) {
    this.theme = theme
  }

  override fun onAccountLoaded(account: User) {
    // Any account that is not a student gets the teacher theme, not just teacher accounts.
    theme?.themeName = if (account.isStudent) "student" else "teacher"
  }

  override fun onAccountSwitched(newAccount: User, oldAccount: User?) {
    onAccountLoaded(newAccount)
  }

  override fun onRefresh() {
    theme?.themeName = null
  }
}
