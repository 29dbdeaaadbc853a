/*
 * Persists TokenHolder credentials as JSON in shared preferences. The constructor restores any
 * saved token, each change is written back, and a reset clears both memory and storage.
 */
package com.ll100.leaf.base

import android.content.SharedPreferences
import com.ll100.leaf.client.TokenHolder
import com.ll100.leaf.model.Credentials2
import com.ll100.leaf.utils.GsonHelper

/**
 * The TokenHolder of the app: the credentials are kept in shared preferences, so a signed-in
 * account survives a restart.
 */
class SessionStore(private val preferences: SharedPreferences) : TokenHolder() {
  private val tokenKey = "session.token"

  init {
    // A missing key leaves the holder with no token.
    val json = preferences.getString(tokenKey, null)
    if (json != null) {
      assignToken(GsonHelper.fromJson2<Credentials2>(json, Credentials2::class.java))
    }
  }

  override fun onTokenChanged(token: Credentials2?) {
    preferences.edit().putString(tokenKey, GsonHelper.toJson2(token)).apply()
  }

  override fun onReset() {
    assignToken(null)
    preferences.edit().remove(tokenKey).apply()
  }
}
