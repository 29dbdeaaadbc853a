/*
 * Encodes a headerless 16-bit PCM file into AAC-LC inside an MPEG-4 container. convert builds the
 * encoder and muxer from the inherited sample rate, channel count and bitrate. If that setup
 * fails, it returns an error Observable at once; otherwise the encoding runs only when the
 * returned Observable is subscribed. encodeLoop alternates between feeding file bytes to the
 * encoder and draining encoded frames into the muxer, until the encoder flags end of stream. The
 * encoder and muxer are released when that run ends, whether it succeeds or fails.
 */
package com.ll100.leaf.utils

import android.annotation.SuppressLint
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import io.reactivex.Observable
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

class AacAudioConverter : AudioConverter() {
  lateinit var muxer: MediaMuxer
  lateinit var encoder: MediaCodec

  @SuppressLint("NewApi")
  @Throws(IOException::class)
  private fun encodeLoop(codec: MediaCodec, muxer: MediaMuxer, inputStream: InputStream, sampleRate: Int) {
    // Scratch buffer of 2 * sampleRate bytes, which is one second of 16-bit mono, e.g. 32000 bytes
    // at 16000 Hz.
    val buffer = ByteArray(2 * sampleRate)
    codec.start()

    val info = MediaCodec.BufferInfo()
    // The buffer arrays are fetched once after start, and the indexes returned by dequeue select
    // from them.
    val codecInputBuffers = codec.inputBuffers
    val codecOutputBuffers = codec.outputBuffers

    var outputTrackIndex = 0
    var presentationTimeUs: Long = 0

    var audioEncodeEnd = false
    var audioDecodeEnd = false

    var totalBytesRead = 0

    while (!audioEncodeEnd) {
      var inIndex = 0
      var bytesRead = 0
      var drain = 0
      // Fill phase: it stops when no input buffer frees within 5000 µs, when input has ended, or
      // when more than sampleRate * 50 bytes went in this round (800000 at 16000 Hz), so output is
      // drained regularly.
      while (inIndex != MediaCodec.INFO_TRY_AGAIN_LATER && !audioDecodeEnd && bytesRead <= sampleRate * 50) {
        inIndex = codec.dequeueInputBuffer(5000)
        if (inIndex >= 0) {
          val inputBuffer = codecInputBuffers[inIndex]
          inputBuffer.clear()
          val bSize = inputStream.read(buffer, 0, inputBuffer.limit())
          if (bSize == -1) {
            // An empty buffer with the end-of-stream flag marks end of input; the outer loop ends
            // once the encoder reports end of stream on its output.
            codec.queueInputBuffer(inIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            audioDecodeEnd = true
          } else {
            totalBytesRead += bSize
            inputBuffer.put(buffer, 0, bSize)
            codec.queueInputBuffer(inIndex, 0, bSize, presentationTimeUs, 0)
            // 16-bit PCM: two bytes per sample
            presentationTimeUs = (1000000.toLong() * (totalBytesRead / 2) / sampleRate.toLong())
            bytesRead += bSize
          }
        }
      }

      // Drain phase: takes every ready output buffer until none arrives within 5000 µs.
      while (drain != MediaCodec.INFO_TRY_AGAIN_LATER) {
        drain = codec.dequeueOutputBuffer(info, 5000)
        if (drain >= 0) {
          val outBuff = codecOutputBuffers[drain]
          outBuff.position(info.offset)
          outBuff.limit(info.offset + info.size)
          // Codec-config buffers are released without being written, and every other buffer goes
          // to the muxer.
          if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0 && info.size != 0) {
            codec.releaseOutputBuffer(drain, false)
          } else {
            muxer.writeSampleData(outputTrackIndex, codecOutputBuffers[drain], info)
            codec.releaseOutputBuffer(drain, false)
          }
          if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
            audioEncodeEnd = true
          }
        } else if (drain == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          val inputFormat = codec.outputFormat
          // writeSampleData can only succeed after this branch has added the track and started the
          // muxer.
          outputTrackIndex = muxer.addTrack(inputFormat)
          muxer.start()
        }
      }
    }
  }

  @SuppressLint("NewApi")
  override fun convert(): Observable<Any> {
    try {
      val outputFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount)
      outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
      outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)

      encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
      encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)

      val outFile = File(targetFilePath)
      outFile.createNewFile()
      // The muxer is opened on the path whose file was just created.
      muxer = MediaMuxer(targetFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    } catch (exception: Exception) {
      return Observable.error(RuntimeException("音频转换失败！", exception))
    }
    // The code below runs on subscription, not when convert returns.
    return Observable.create<Any> { subscriber ->
      try {
        val stream = FileInputStream(sourceFilePath)
        encodeLoop(encoder, muxer, stream, sampleRate)
        stream.close()
        encoder.stop()
        // Stopping the muxer finishes the MP4 file; 0 is only a placeholder emission before
        // completion.
        muxer.stop()
        subscriber.onNext(0)
        subscriber.onComplete()
      } catch (e: Exception) {
        subscriber.onError(RuntimeException("音频转换失败！", e))
      } finally {
        // Release runs on success and on failure alike.
        encoder.release()
        muxer.release()
      }
    }
  }
}
