/*
 * Recognizes speech in a stored audio file through the iFlytek cloud recognizer and exposes the
 * text as an Observable. recognize configures the recognizer, starts listening with a
 * SpeechResultListener bound to the subscriber, feeds the file in 1280-byte chunks through
 * writeAudio, then calls stopListening so the final result arrives through the listener. Nothing
 * runs until the Observable is subscribed, and every subscription reuses the same recognizer
 * instance.
 */
package com.ll100.leaf.speech

import android.content.Context
import com.iflytek.cloud.ErrorCode
import com.iflytek.cloud.SpeechConstant
import com.iflytek.cloud.SpeechRecognizer
import com.ll100.leaf.client.LeafException
import io.reactivex.Observable
import java.io.File

class AudioRecognizer(private val context: Context, val audioPath: String) {
  val recognizer = SpeechRecognizer.createRecognizer(context, null)

  fun configure(): SpeechRecognizer {
    recognizer.setParameter(SpeechConstant.AUDIO_SOURCE, "-1")
    recognizer.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD)
    recognizer.setParameter(SpeechConstant.TEXT_ENCODING, "utf-8")
    recognizer.setParameter(SpeechConstant.RESULT_TYPE, "json")
    recognizer.setParameter(SpeechConstant.LANGUAGE, "zh_cn")
    recognizer.setParameter("asr_ptt", "1")
    recognizer.setParameter(SpeechConstant.SAMPLE_RATE, "16000")
    recognizer.setParameter(SpeechConstant.SPEECH_TIMEOUT, "-1")
    recognizer.setParameter(SpeechConstant.VAD_BOS, "60000")
    recognizer.setParameter(SpeechConstant.VAD_EOS, "60000")

    return recognizer
  }

  /**
   * Splits the first audioLength bytes into chunks of packageSize, with the last chunk holding the
   * remainder: a length of 3000 with a size of 1280 gives 1280, 1280 and 440. The list is empty
   * for a non-positive size or length, null bytes, or a length past the end of the array.
   */
  fun splitAudio(audioBytes: ByteArray?, audioLength: Int, packageSize: Int): ArrayList<ByteArray> {
    val byteList = ArrayList<ByteArray>()
    var offset = 0

    if ((packageSize > 0) && (audioLength > 0) && (audioBytes != null) && (audioBytes.size >= audioLength)) {
      while (offset < audioLength) {
        val rest = audioLength - offset
        // When packageSize equals rest, the else branch copies exactly rest bytes, so no empty
        // chunk is ever added.
        if (packageSize < rest) {
          val ss = ByteArray(packageSize)
          System.arraycopy(audioBytes, offset, ss, 0, packageSize)
          byteList.add(ss)
          offset += packageSize
        } else {
          val ss = ByteArray(rest)
          System.arraycopy(audioBytes, offset, ss, 0, rest)
          byteList.add(ss)
          offset += rest
        }
      }
    }
    return byteList
  }

  fun recognize(): Observable<String> {
    return Observable.create<String> { subscriber ->
      configure()
      // The listener emits to this subscriber, so the text arrives asynchronously after create
      // returns.
      val listener = SpeechResultListener(subscriber)
      val ret = recognizer.startListening(listener)
      if (ret != ErrorCode.SUCCESS) {
        subscriber.onError(LeafException("\u97f3\u9891\u8bc6\u522b\u521d\u59cb\u5316\u5931\u8d25!"))
      }

      val f = File(audioPath)
      // Reads the whole file into memory. A missing file throws inside create, and RxJava delivers
      // that throw as onError.
      val bytes = f.readBytes()

      for (b in splitAudio(bytes, bytes.size, 1280)) {
        recognizer.writeAudio(b, 0, b.size)
      }

      // Marks the end of input so the service can finish and send its last result.
      recognizer.stopListening()
    }
  }
}
