// Stand-in for the stkouyu scoring engine (not served; vendor SDK): with no scoring service here,
// starting the engine always succeeds, and scoring an audio file ends, on the main thread, with a
// result of no score (overall 0, no sentences), or with error 53001 (too little audio) when the
// file is missing or empty.
package com.stkouyu

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.stkouyu.listener.OnRecordListener
import com.stkouyu.setting.EngineSetting
import com.stkouyu.setting.RecordSetting
import org.json.JSONObject
import java.io.File
import java.util.UUID

class SkEgnManager private constructor() {
  private val handler = Handler(Looper.getMainLooper())
  private var session: Pair<RecordSetting, OnRecordListener>? = null

  fun initEngine(appKey: String, secretKey: String, provisionPath: String?, setting: EngineSetting) {
    val listener = setting.onInitEngineListener ?: return
    handler.post {
      listener.onStartInitEngine()
      listener.onInitEngineSuccess()
    }
  }

  /** Starts scoring the audio file the setting names; stopRecord ends it. */
  fun existsAudioTrans(setting: RecordSetting, listener: OnRecordListener) {
    session = setting to listener
    handler.post { listener.onRecordStart() }
  }

  fun stopRecord() {
    val (setting, listener) = session ?: return
    session = null
    val result = resultFor(setting)
    handler.post { listener.onRecordEnd(result) }
  }

  fun cancel() {
    session = null
  }

  fun recycle() {
    session = null
  }

  private fun resultFor(setting: RecordSetting): String {
    val audio = File(setting.recordFilePath, setting.recordName)
    val json = JSONObject().put("tokenId", UUID.randomUUID().toString()).put("refText", setting.refText)
    if (!audio.isFile || audio.length() == 0L) {
      return json.put("errId", 53001).put("error", "not enough audio data").toString()
    }
    val result = JSONObject().put("overall", 0).put("sentences", org.json.JSONArray())
    return json.put("result", result).put("eof", 1).toString()
  }

  companion object {
    private val instance = SkEgnManager()

    @JvmStatic
    fun getInstance(context: Context): SkEgnManager = instance
  }
}
