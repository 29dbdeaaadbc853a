/*
 * Stores the theme name under one preferences key, where null means none is set; the factory only
 * wraps the preferences.
 */
package com.ll100.leaf.base

import android.content.SharedPreferences

/**
 * The colour theme of the signed-in role, kept in shared preferences.
 */
class ThemeSettings(private val preferences: SharedPreferences) {
  var themeName: String?
    get() = preferences.getString("theme", null)
    set(value) = preferences.edit().putString("theme", value).apply()

  companion object {
    fun factory(preferences: SharedPreferences): ThemeSettings {
      return ThemeSettings(preferences)
    }
  }
}
