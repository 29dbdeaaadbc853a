// Stand-in for LingoRecorder (not served): records the microphone (16 kHz, mono, 16-bit) into a
// WAV file on a background thread, reports the volume while recording and, when stopped, the file
// (or the error) on the main thread.
package com.liulishuo.engzo.lingorecorder

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.liulishuo.engzo.lingorecorder.volume.OnVolumeListener
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.log10

class LingoRecorder {
  interface OnRecordStopListener {
    fun onRecordStop(throwable: Throwable?, result: Result)

    class Result(val durationInMills: Long, val outputFilePath: String)
  }

  private val mainHandler = Handler(Looper.getMainLooper())
  private var onRecordStopListener: OnRecordStopListener? = null
  private var onVolumeListener: OnVolumeListener? = null
  @Volatile private var recording = false

  fun setOnRecordStopListener(listener: OnRecordStopListener) {
    onRecordStopListener = listener
  }

  fun setOnVolumeListener(listener: OnVolumeListener) {
    onVolumeListener = listener
  }

  fun start(outputFilePath: String) {
    if (recording) return
    recording = true
    Thread({ record(outputFilePath) }, "LingoRecorder").start()
  }

  fun stop() {
    recording = false
  }

  private fun record(path: String) {
    val started = SystemClock.elapsedRealtime()
    var error: Throwable? = null
    try {
      RandomAccessFile(File(path), "rw").use { file ->
        file.setLength(0)
        file.write(ByteArray(WAV_HEADER_SIZE))
        val dataSize = capture(file)
        file.seek(0)
        file.write(wavHeader(dataSize))
      }
    } catch (e: Throwable) {
      error = e
    }
    recording = false
    val result = OnRecordStopListener.Result(SystemClock.elapsedRealtime() - started, path)
    mainHandler.post { onRecordStopListener?.onRecordStop(error, result) }
  }

  /** Writes samples until stop() and returns the number of bytes written. */
  private fun capture(file: RandomAccessFile): Int {
    val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
    val bufferSize = maxOf(minBuffer, SAMPLE_RATE / 10 * 2)
    val audioRecord = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize)
    try {
      check(audioRecord.state == AudioRecord.STATE_INITIALIZED) { "Microphone not available" }
      audioRecord.startRecording()
      val buffer = ByteArray(bufferSize)
      var total = 0
      while (recording) {
        val read = audioRecord.read(buffer, 0, buffer.size)
        if (read <= 0) {
          Thread.sleep(10)
          continue
        }
        file.write(buffer, 0, read)
        total += read
        val volume = volumeOf(buffer, read)
        mainHandler.post { onVolumeListener?.onVolume(volume) }
      }
      audioRecord.stop()
      return total
    } finally {
      audioRecord.release()
    }
  }

  private fun volumeOf(buffer: ByteArray, length: Int): Double {
    var sum = 0.0
    var i = 0
    while (i + 1 < length) {
      val sample = (buffer[i].toInt() and 0xff) or (buffer[i + 1].toInt() shl 8)
      sum += sample.toDouble() * sample
      i += 2
    }
    val mean = sum / maxOf(1, length / 2)
    return if (mean > 0) 10 * log10(mean) else 0.0
  }

  private fun wavHeader(dataSize: Int): ByteArray {
    val byteRate = SAMPLE_RATE * 2
    val header = ByteBuffer.allocate(WAV_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
    header.put("RIFF".toByteArray()).putInt(36 + dataSize).put("WAVE".toByteArray())
    header.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(SAMPLE_RATE).putInt(byteRate)
    header.putShort(2).putShort(16)
    header.put("data".toByteArray()).putInt(dataSize)
    return header.array()
  }

  private companion object {
    const val SAMPLE_RATE = 16000
    const val WAV_HEADER_SIZE = 44
  }
}
