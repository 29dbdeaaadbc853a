/*
 * Drives the reading-aloud homework end to end: a fake microphone plays a scripted clip, the app
 * scores the recording, and the test checks the prompt and what the in-memory server stored.
 * VoiceClip builds the clip's bytes once and serves them to each AudioRecord in turn; its
 * companion installs a clip factory and a pass-through AAC encoder and grants the permissions.
 * Each test calls hear before startReading, because the source provider must already exist when
 * the app opens its first recording.
 */
package com.ll100.leaf

import android.Manifest
import android.media.MediaFormat
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.ui.student_workout.SpeechTextTestingActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * What the microphone hears, for each recording the app starts: a voice (a 440 Hz tone of the
 * amplitude) for some seconds, then silence for some seconds, then nothing more.
 */
class VoiceClip(voiceSeconds: Double, amplitude: Int, silentSeconds: Double) : ShadowAudioRecord.AudioRecordSource {
  /**
   * Mono 16-bit little-endian PCM at 16000 samples per second: for 1.2 s of voice and 1.2 s of
   * silence that is 19200 + 19200 samples, or 76800 bytes.
   */
  private val bytes: ByteArray
  /**
   * Byte offset of the next read; once it reaches bytes.size every read returns 0, which is the
   * "nothing more" after the silence.
   */
  private var read = 0

  init {
    val voice = (16000 * voiceSeconds).toInt()
    // The silent tail needs no writing: ByteBuffer.allocate zero-fills, so the samples after the
    // voice stay 0.
    val samples = voice + (16000 * silentSeconds).toInt()
    val buffer = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
    // Sample i of the 440 Hz sine is scaled by amplitude and truncated to a short; an amplitude of
    // 0 gives the same zeros as silence.
    for (i in 0 until voice) buffer.putShort((Math.sin(2 * Math.PI * 440 * i / 16000) * amplitude).toInt().toShort())
    bytes = buffer.array()
  }

  override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
    // Hands out at most what is left, so a request larger than the remainder gets a short count,
    // and an exhausted clip gets 0.
    val count = minOf(sizeInBytes, bytes.size - read)
    System.arraycopy(bytes, read, audioData, offsetInBytes, count)
    read += count
    return count
  }

  companion object {
    /** The microphone hears a new clip at each recording (Robolectric asks for the source at each read). */
    fun play(clip: () -> VoiceClip) {
      // Keyed by object identity so that each AudioRecord keeps its own clip and read position,
      // even if records compare equal; synchronized so lookups from more than one thread cannot
      // corrupt the map.
      val clips = java.util.Collections.synchronizedMap(java.util.IdentityHashMap<Any, VoiceClip>())
      // getOrPut calls the factory only the first time a record asks, so the factory runs once per
      // recording; a counter inside it can therefore give different clips to successive
      // recordings.
      ShadowAudioRecord.setSourceProvider { record -> clips.getOrPut(record) { clip() } }
    }

    /**
     * Sets up the phone's microphone (hearing a clip each recording) and its AAC encoder, which
     * packs the recordings; like a phone's, its input buffers hold less than a second of audio.
     */
    fun hear(driver: AppDriver, clip: () -> VoiceClip) {
      // Both buffers are 8192 bytes, which is 4096 samples or 0.256 s of this audio. The codec
      // copies input to output unchanged, so no real AAC encoding takes place.
      ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(8192, 8192) { input, output -> output.put(input) })
      play(clip)
      // Granted up front so the app never waits on a permission dialog before it records.
      shadowOf(driver.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
    }
  }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowBridgePage::class])
class SpeechTextHomeworkTest {
  /**
   * A new driver per test, started as the instance is built, so each test gets fresh server data.
   */
  private val driver = AppDriver().start()
  private val screens = ScreenStack(driver)
  /** The recordings uploaded in this run: the data's own (the teacher's tests') come first. */
  private val given = driver.server.data.records("speakable_records").size
  /**
   * Assumes uploads are appended after the seeded records, so dropping the first given leaves only
   * this run's uploads.
   */
  private fun uploaded() = driver.server.data.records("speakable_records").drop(given)

  @After
  fun stop() {
    // The source provider is static, so it is cleared here; otherwise the next test would still
    // hear this test's clips.
    ShadowAudioRecord.clearSource()
    driver.stop()
  }

  private fun prompt(): String = screens.text(R.id.repeat_text_monitor_prompt)

  /** Opens the reading-aloud homework and starts reading its text, as the student does. */
  private fun startReading(): SpeechTextTestingActivity {
    screens.signIn("student", "student123", R.id.student_homework)
    screens.until { screens.shows("Unit 4 课文朗读") }
    screens.tapText("Unit 4 课文朗读")
    // Waits for the web page to show the sentence, so the start button is tapped only once the
    // text has loaded.
    screens.until { ShadowBridgePage.of(driver.view<JsBridgeView>(R.id.homework_repeat_text_webview).webView).text == "Tom's books are on the desk." }
    val testing = screens.tap(R.id.homework_start_button) as SpeechTextTestingActivity
    // The first tap on the control starts the recording that the clip feeds.
    screens.until { prompt() == "点击按钮开始作业" }
    screens.tap(R.id.repeat_text_monitor_control)
    return testing
  }

  @Test
  fun aStudentReadsTheTextAloudAndTheScoredRecordIsUploaded() {
    // The student reads the first half of "Tom's books are on the desk." and falls silent; the
    // recorder stops by itself after one and a half times the sentence.
    VoiceClip.hear(driver) { VoiceClip(1.2, 8000, 1.2) }
    startReading()
    screens.until { prompt().contains("评分") }
    // Score 50.00 traces to three of six words scored 100 and three scored 0: 300 / 6 = 50.
    assertEquals("朗读不合格! (评分：50.00)", prompt())

    screens.tap(R.id.repeat_text_monitor_right)
    screens.until { prompt() == "上传跟读录音" }
    screens.tap(R.id.repeat_text_monitor_control)
    screens.confirm()
    // Upload is asynchronous: the confirm returns at once, so the test polls the server data.
    screens.until { uploaded().isNotEmpty() }

    val entry = uploaded().single().getAsJsonArray("entries").single().asJsonObject
    assertEquals("1", entry.get("origin_position").asString)
    assertEquals(50.0, entry.get("score").asDouble, 0.001)
    val details = entry.getAsJsonArray("details").map { it.asJsonObject.get("word").asString to it.asJsonObject.get("score").asDouble }
    assertEquals(listOf("Tom's" to 100.0, "books" to 100.0, "are" to 100.0, "on" to 0.0, "the" to 0.0, "desk" to 0.0), details)
    // The homework paper the record points to carries the same 50.0 as the single entry.
    assertEquals("50.0", driver.server.data.find("homework_papers", uploaded().single().get("homework_paper_id").asLong)!!.get("score").asString)
  }

  @Test
  fun aSilentReadingFailsAndReadingTheSentenceAgainReplacesItsScore() {
    // The first time the student says nothing; the second time they read the whole sentence.
    var recordings = 0
    // The increment happens inside the factory, so the first recording gets 2.4 s of silence and
    // every later one 2.4 s of full voice.
    VoiceClip.hear(driver) { if (recordings++ == 0) VoiceClip(0.0, 0, 2.4) else VoiceClip(2.4, 8000, 0.0) }
    val testing = startReading()
    screens.until { prompt().contains("评分") }
    assertEquals("朗读不合格! (评分：0.00)", prompt())
    // Failed count of sentence 0 after one silent reading.
    assertEquals(1, testing.resultStore!!.getFailedTime(0))

    // "重读本句" records the sentence again at once.
    screens.tap(R.id.repeat_text_monitor_left)
    screens.until { prompt().contains("评分") }
    assertEquals("读得太棒了! (评分：100.00)", prompt())
    assertEquals(100.0, testing.resultStore!!.getItemScore(0)!!, 0.001)
    // Still 1: the passing retry replaces the item score but does not add to, or clear, the failed
    // count.
    assertEquals(1, testing.resultStore!!.getFailedTime(0))
  }
}
