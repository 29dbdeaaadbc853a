/*
 * Tracks a fixed number of recorded parts, each slot holding an optional PcmScoreResult and a
 * failure count under the same index. combineM4a joins the parts' temporary PCM files into one
 * file and converts it to m4a. cleanup deletes these files, and reset also clears the scores and
 * counts.
 */
package com.ll100.leaf.vendor.speech

import android.os.Build
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.model2.Mappable
import com.ll100.leaf.utils.AacAudioConverter
import com.ll100.leaf.utils.AudioConverter
import com.ll100.leaf.utils.AudioEncoder
import com.ll100.leaf.utils.FileUtils
import io.reactivex.Observable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.Serializable

class SkEgnResult(private val size: Int, var recordingDir: File) : Serializable, Mappable {
    /**
     * There is one slot per part, and it stays null until putItem fills it. Any index outside 0
     * until size throws in every index-based accessor.
     */
    var items = arrayOfNulls<PcmScoreResult>(size)
    var failedTimes = IntArray(size)

    var cachedRecordFile: File? = null

    var mergedRecordFile: File? = null

    fun getItem(index: Int): PcmScoreResult? {
        return items[index]
    }

    fun putItem(index: Int, item: PcmScoreResult) {
        this.items[index] = item
    }

    fun getItemScore(index: Int): Double? {
        return items[index]?.score
    }

    fun getFailedTime(index: Int): Int {
        return failedTimes[index]
    }

    fun increaseFailedTime(index: Int) {
        failedTimes[index] += 1
    }

    fun reset() {
        // Files are deleted before the arrays are replaced, while the old items' PCM files are
        // still reachable.
        cleanup()
        this.items = arrayOfNulls(size)
        this.failedTimes = IntArray(size)
    }

    fun cleanup() {
        cachedRecordFile?.delete()
        mergedRecordFile?.delete()
        for (item in items) {
            item?.tmpPcmFile?.delete()
        }
    }

    // Concatenates the PCM parts of all items and converts the result to m4a
    fun combineM4a(ffmpeg: FFmpeg): Observable<String> {
        // Each call creates fresh temp files in recordingDir and overwrites the earlier
        // references.
        mergedRecordFile = FileUtils.createTempFileIn(".pcm", recordingDir)
        cachedRecordFile = FileUtils.createTempFileIn(".m4a", recordingDir)
        val pcmChannel: FileOutputStream = FileOutputStream(mergedRecordFile!!.absolutePath)
        for (i in 0..size - 1) {
            val currItem = this.getItem(i)
            val tmpPcmFile = currItem?.tmpPcmFile

            // A part without a PCM file stops the merge. The stream is closed and an error is
            // emitted instead of converting partial audio.
            if (tmpPcmFile != null) {
                val inputFileStream = FileInputStream(tmpPcmFile)

                // Parts are appended in index order with a 512 KiB buffer.
                inputFileStream.copyTo(pcmChannel, 512 * 1024)

                inputFileStream.close()
            } else {
                pcmChannel.close()
                return Observable.error<String>(LeafException("录音有误, 请重新跟读!"))
            }
        }
        pcmChannel.close()

        return Companion.convertFile(ffmpeg, mergedRecordFile!!.absolutePath, cachedRecordFile!!.absolutePath)
    }

    fun toEntryHash(index: Int, position: String): Map<String, Any> {
        // This requires a stored item at the index, and an empty slot throws.
        val sktResult = items[index]!!
        return mapOf(
            "origin_position" to position,
            "score" to sktResult.score,
            "details" to sktResult.speakableDetails
        )
    }

    companion object {
        /**
         * Output is fixed at 16000 Hz mono with bitrate 22000. Success always emits "OK".
         */
        fun convertFile(ffmpeg: FFmpeg, sourcePath: String, targetPath: String): Observable<String> {
            val converter = converterFor(ffmpeg)
            converter.sampleRate = 16000
            converter.channelCount = 1
            converter.bitrate = 22000

            converter.sourceFilePath = sourcePath
            converter.targetFilePath = targetPath

            return converter.convert().map { "OK" }
        }

        fun converterFor(ffmpeg: FFmpeg): AudioConverter {
            // API 18 and above uses AacAudioConverter. Older devices use AudioEncoder with the
            // given FFmpeg.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return AacAudioConverter()
            } else {
                return AudioEncoder(ffmpeg)
            }
        }
    }
}
