package com.ll100.leaf.ui.common

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.ll100.leaf.MainApplication
import io.reactivex.functions.Action

class SendTokenService : Service() {
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        val app = this.application as MainApplication
        val smallCoinManager = app.smallCoinManager
        // extras is assumed non-null; a start intent without extras throws here.
        val token = intent.extras!!.getString("token")!!
        val pusher = intent.extras!!.getString("pusher")!!
        val client = smallCoinManager.client
        // The service stops itself when the update ends, whether it succeeded or failed.
        client.updateDeviceIfChanged(token, pusher).doFinally(Action {
            stopSelf()
        }).subscribe({ }, { })

        // Not sticky, so the system does not restart the service with a null intent,
        // which this non-null parameter cannot accept.
        return Service.START_NOT_STICKY
    }
}
