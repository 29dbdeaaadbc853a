// Stand-in for the stkouyu scoring engine (not served; vendor SDK): starting the engine always
// succeeds, and scoring an audio file (16 kHz, 16-bit mono PCM or WAV) ends, on the main thread,
// with a result scored from the audio itself against the reference text: the audio is cut into
// one equal piece per word of the text, each word scores by its piece's loudness, and every score
// is scaled down when the audio is shorter than the text takes to read (0.4 s a word, 0.3 s a
// Chinese character). "para.eval"/"para.eval.cn" answer sentences of words with "overall" scores;
// "choice.rec" answers the words of the choice ("|" between choices) whose reading time is nearest
// the audio's, with "confidence" scores; "asr.rec" answers the recognition, which a stand-in can't
// do (empty). A missing or empty file ends with error 53001 (too little audio).
package com.stkouyu

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.stkouyu.listener.OnRecordListener
import com.stkouyu.setting.EngineSetting
import com.stkouyu.setting.RecordSetting
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlin.math.log10
import kotlin.math.roundToInt
import kotlin.math.sqrt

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
    val samples = if (audio.isFile) samplesOf(audio.readBytes()) else ShortArray(0)
    if (samples.isEmpty()) {
      return json.put("errId", 53001).put("error", "not enough audio data").toString()
    }
    val seconds = samples.size / SAMPLE_RATE.toDouble()
    val result = when (setting.coreType) {
      "asr.rec" -> JSONObject().put("recognition", "")
      "choice.rec" -> {
        val choice = setting.refText.split("|").minByOrNull { Math.abs(readingTime(wordsOf(it)) - seconds) } ?: ""
        val words = wordsOf(choice)
        val scores = wordScores(samples, words)
        JSONObject().put("words", JSONArray(words.indices.map { JSONObject().put("word", words[it]).put("confidence", scores[it]) }))
      }
      else -> {
        val sentences = setting.refText.split(SENTENCE_END).map { wordsOf(it) }.filter { it.isNotEmpty() }
        val scores = wordScores(samples, sentences.flatten())
        var next = 0
        val sentencesJson = JSONArray(sentences.map { words ->
          JSONObject().put("details", JSONArray(words.map { JSONObject().put("word", it).put("overall", scores[next++]) }))
        })
        JSONObject().put("overall", if (scores.isEmpty()) 0 else scores.average().roundToInt()).put("sentences", sentencesJson)
      }
    }
    return json.put("result", result).put("eof", 1).toString()
  }

  /** The 16-bit samples of a PCM file, or of a WAV file's data after its header. */
  private fun samplesOf(bytes: ByteArray): ShortArray {
    val start = if (bytes.size >= WAV_HEADER_SIZE && String(bytes, 0, 4) == "RIFF") WAV_HEADER_SIZE else 0
    val buffer = ByteBuffer.wrap(bytes, start, bytes.size - start).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
    return ShortArray(buffer.remaining()).also { buffer.get(it) }
  }

  /** The words of an English text, or the characters of a Chinese one, without punctuation. */
  private fun wordsOf(text: String): List<String> =
    Regex("[\\p{IsHan}]|[A-Za-z0-9']+").findAll(text).map { it.value }.toList()

  private fun readingTime(words: List<String>): Double =
    words.sumOf { if (it.length == 1 && Character.UnicodeScript.of(it[0].code) == Character.UnicodeScript.HAN) 0.3 else 0.4 }

  /**
   * One score from 0 to 100 a word: the loudness of its piece of the audio (silence, -50 dBFS or
   * quieter, 0; -20 dBFS or louder, 100), times the share of the text's reading time the audio
   * lasts (at most 1).
   */
  private fun wordScores(samples: ShortArray, words: List<String>): List<Int> {
    if (words.isEmpty()) return emptyList()
    val coverage = minOf(1.0, samples.size / SAMPLE_RATE.toDouble() / readingTime(words))
    return words.indices.map { i ->
      val from = (samples.size.toLong() * i / words.size).toInt()
      val to = (samples.size.toLong() * (i + 1) / words.size).toInt()
      var sum = 0.0
      for (j in from until to) sum += samples[j].toDouble() * samples[j]
      val rms = sqrt(sum / maxOf(1, to - from)) / Short.MAX_VALUE
      val decibels = if (rms > 0) 20 * log10(rms) else -100.0
      val loudness = ((decibels + 50) / 30).coerceIn(0.0, 1.0)
      (loudness * coverage * 100).roundToInt()
    }
  }

  companion object {
    private const val SAMPLE_RATE = 16000
    private const val WAV_HEADER_SIZE = 44
    private val SENTENCE_END = Regex("[.!?。！？]+")
    private val instance = SkEgnManager()

    @JvmStatic
    fun getInstance(context: Context): SkEgnManager = instance
  }
}
