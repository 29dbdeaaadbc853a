/*
 * Shows a static screen from the activity_app_permissions layout; once the session is ready it
 * sets the toolbar title and a white status bar.
 */
package com.ll100.leaf.ui.common.account

import android.os.Bundle
import androidx.core.content.ContextCompat
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AppActivity

@Version(R.layout.activity_app_permissions)
class AboutPermissionsActivity : AppActivity() {

  override fun onSessionReady(savedInstanceState: Bundle?) {
    super.onSessionReady(savedInstanceState)

    setToolbarTitle("客户端权限")
    setStatusBarColor(ContextCompat.getColor(this, R.color.white))
  }
}
