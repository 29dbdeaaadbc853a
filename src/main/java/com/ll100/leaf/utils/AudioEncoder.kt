/*
 * Runs FFmpeg through libffmpeg to encode a raw PCM file into the target file, using the channel
 * count, sample rate, paths and bitrate inherited from AudioConverter. convert wraps each run in
 * an Observable, and FfmpegResponseHandler turns FFmpeg's callbacks into its emissions.
 */
package com.ll100.leaf.utils

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

class AudioEncoder(val ffmpeg: FFmpeg) : AudioConverter() {

  /**
   * On success emits a single 0 and then completes; on failure emits FFmpeg's message wrapped in a
   * RuntimeException.
   */
  class FfmpegResponseHandler(private val subscriber: ObservableEmitter<Any>) : ExecuteBinaryResponseHandler() {
    override fun onSuccess(message: String?) {
      subscriber.onNext(0)
      subscriber.onComplete()
    }

    override fun onFailure(s: String?) {
      subscriber.onError(RuntimeException(s))
    }
  }

  /**
   * Nothing runs until subscription, and each subscriber starts its own FFmpeg run; a command
   * already running is reported as an error.
   */
  override fun convert(): Observable<Any> {
    return Observable.create(ObservableOnSubscribe {
      val cmd = buildArguments()

      try {
        ffmpeg.execute(cmd.toTypedArray(), FfmpegResponseHandler(it))
      } catch (e: FFmpegCommandAlreadyRunningException) {
        it.onError(e)
      }
    })
  }

  /**
   * Options placed before -i describe the input as headerless signed 16-bit little-endian PCM;
   * -b:a applies to the output, and -y overwrites an existing target.
   */
  private fun buildArguments(): ArrayList<String> {
    val cmd = ArrayList<String>()
    cmd.apply {
      add("-y")
      add("-ac")
      add(channelCount.toString())
      add("-f")
      add("s16le")
      add("-ar")
      add(sampleRate.toString())
      add("-i")
      add(sourceFilePath)
      add("-b:a")
      add(bitrate.toString())
      add(targetFilePath)
    }

    return cmd
  }
}
