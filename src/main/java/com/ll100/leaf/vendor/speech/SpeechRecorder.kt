/*
 * Records speech into a temporary WAV file with LingoRecorder, strips the header to get raw PCM,
 * and scores that file through LeafSpeechManager, delivering a PcmScoreResult on the Android main
 * thread. Nothing records until the Observable from evaluate is subscribed. Each subscription
 * creates a new LingoRecorder and stores it in lingoRecorder, which stopRecording stops. When
 * recording stops, the WAV file is converted, the status listener is told, and then the engine
 * result is parsed and emitted. The status listener must be set before recording, because the
 * callbacks dereference it with !!.
 */
package com.ll100.leaf.vendor.speech

import android.content.Context
import com.liulishuo.engzo.lingorecorder.LingoRecorder
import com.liulishuo.engzo.lingorecorder.volume.OnVolumeListener
import com.ll100.leaf.utils.FileUtils
import com.ll100.leaf.utils.GsonHelper
import com.stkouyu.listener.OnRecordListener
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.math.BigDecimal
import java.nio.ByteBuffer
import java.nio.ByteOrder

class SpeechRecorder(val context: Context, private val recordingDir: File) {
    /**
     * Set only inside subscribe; calling stopRecording before any subscription throws
     * UninitializedPropertyAccessException.
     */
    lateinit var lingoRecorder: LingoRecorder
    private var speechStatusListener: SpeechStatusListener? = null

    fun setSpeechStatusListener(speechStatusListener: SpeechStatusListener) {
        this.speechStatusListener = speechStatusListener
    }

    fun evaluate(englishContent: String, age: Int, precision: BigDecimal, subjectCode: String): Observable<PcmScoreResult> {
        // Only an IOException from creating the temporary ".wav" file becomes an error Observable.
        return try {
            createObservable(englishContent, FileUtils.instance.createTempFileIn(".wav", recordingDir), age, precision, subjectCode)
        } catch (e: IOException) {
            Observable.error(e)
        }
    }

    fun stopRecording() {
        lingoRecorder.stop()
    }

    private fun createObservable(
        englishContent: String,
        file: File,
        age: Int,
        precision: BigDecimal,
        subjectCode: String
    ) = Observable.create(RecordOnSubscribe(subjectCode, englishContent, age, precision, file)).observeOn(
        AndroidSchedulers.mainThread())

    private inner class RecordOnSubscribe(val subjectCode: String, val englishContent: String, val age: Int, val precision: BigDecimal, val file: File) :
        ObservableOnSubscribe<PcmScoreResult> {
        override fun subscribe(subscriber: ObservableEmitter<PcmScoreResult>) {
            // Replaces the recorder from any earlier subscription, so stopRecording always targets
            // the latest one.
            lingoRecorder = LingoRecorder()

            lingoRecorder.setOnRecordStopListener(object : LingoRecorder.OnRecordStopListener {
                override fun onRecordStop(e: Throwable?, lingoResult: LingoRecorder.OnRecordStopListener.Result) {
                    // A recorder failure ends the stream with that error, and no conversion or
                    // scoring happens.
                    if (e != null) {
                        subscriber.onError(e)
                        return
                    }
                    val tmpPcmFile = convertWavToPcm(lingoResult.outputFilePath)
                    // Fires after conversion but before scoring, so the caller can react while the
                    // engine works.
                    speechStatusListener!!.onRecordFinished()

                    var coreType: String
                    // "english" selects "para.eval"; any other subject code selects
                    // "para.eval.cn".
                    if (subjectCode == "english") {
                        coreType = "para.eval"
                    } else {
                        coreType = "para.eval.cn"
                    }

                    // Scores the converted PCM file rather than the WAV file, passing scale 0.
                    LeafSpeechManager(context).record(coreType, englishContent, tmpPcmFile, 0, age, object : OnRecordListener {
                        override fun onRecordStart() {}
                        override fun onRecordEnd(json: String) {
                            val error = SkEgnError(json)
                            if (error.isError()) {
                                // 53001: too little audio; emit a result without engine scores
                                if (error.errorId() == 53001) {
                                    // Builds an empty result that carries only the PCM file, so
                                    // the caller still gets an item instead of an error.
                                    var pcmScoreResult = PcmScoreResult()
                                    pcmScoreResult.tmpPcmFile = File(tmpPcmFile)
                                    pcmScoreResult.generate(precision)
                                    subscriber.onNext(pcmScoreResult)
                                } else {
                                    subscriber.onError(error)
                                }
                            } else {
                                // On success, the "result" field of the engine JSON is
                                // deserialized into PcmScoreResult.
                                val jsonObject = JSONObject(json)
                                val result = jsonObject.getString("result")
                                var pcmScoreResult = GsonHelper.fromJson2(result, PcmScoreResult::class.java) as PcmScoreResult
                                pcmScoreResult.tmpPcmFile = File(tmpPcmFile)
                                pcmScoreResult.generate(precision)
                                // Neither branch calls onComplete, so subscribers get one item but
                                // no completion.
                                subscriber.onNext(pcmScoreResult)
                            }
                        }
                        override fun onRecording(volume: Int, frequency: Int) {}
                    })
                }
            })

            lingoRecorder.setOnVolumeListener(object : OnVolumeListener {
                override fun onVolume(volume: Double) {
                    // Only positive levels are forwarded, as |volume − 30|: 45 becomes 15 and 10
                    // becomes 20.
                    if (volume > 0) {
                        speechStatusListener!!.onVolume(Math.abs(volume - 30))
                    }

                }
            })

            // Recording runs until stopRecording; the stop listener above then drives the rest of
            // the flow.
            lingoRecorder.start(file.absolutePath)
        }
    }

    companion object {
        /**
         * Writes the PCM beside the source with the same base name, so "/x/r1.wav" becomes
         * "/x/r1.pcm", and returns that path.
         */
        fun convertWavToPcm(recordFilePath: String): String {
            var src = File(recordFilePath)
            var dest = File(src.parentFile, src.nameWithoutExtension + ".pcm")

            val byteArray = ByteArray(4)
            val inputStream = src.inputStream()

            // offset 16 holds the fmt chunk size; skip the rest of the WAV header accordingly
            inputStream.skip(16)
            // After reading bytes 16 to 19 the stream is at offset 20, and those bytes hold the
            // fmt chunk size.
            inputStream.read(byteArray)
            // A size of 16 means the fmt chunk ends at 36; skipping 24 more also passes the 8-byte
            // "data" header and lands on the samples at 44.
            if (ByteBuffer.wrap(byteArray).order(ByteOrder.LITTLE_ENDIAN).int == 16) {
                inputStream.skip(24)
            } else {
                // Any other size skips to offset 46, which fits an 18-byte fmt chunk.
                inputStream.skip(26)
            }

            val pcmOutputStream = dest.outputStream()
            FileUtils.instance.copyStream(inputStream, pcmOutputStream)

            return dest.absolutePath
        }
    }

    /**
     * Gets onRecordFinished once per recording after conversion, and onVolume with the adjusted
     * level.
     */
    interface SpeechStatusListener {
        fun onRecordFinished()
        fun onVolume(volume: Double)
    }
}
