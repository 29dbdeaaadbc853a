/*
 * Runs one recording step for a question. applyTheme shows the recording panel, starts a countdown
 * from the question's answer timeout, and starts a recorder writing to a new temp .wav file in
 * recordingDir. Recording is stopped either when the countdown completes or when the record
 * control is tapped. The stop listener then reports an error, warns about an empty file, or
 * converts the audio, caches its path under the question id and advances the page. Subscriptions
 * go into the inherited disposables composite. onPause and onDestroy stop the recorder and clear
 * it, so they expect applyTheme to have run.
 */
package com.ll100.leaf.ui.common.testable

import com.liulishuo.engzo.lingorecorder.LingoRecorder
import com.ll100.leaf.model.Question
import com.ll100.leaf.ui.common.speakable.QuestionSpeakablePanel
import com.ll100.leaf.utils.CountdownTimer
import com.ll100.leaf.utils.FileUtils
import com.ll100.leaf.vendor.speech.SpeechRecorder
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import java.io.File
import kotlin.math.abs

/**
 * Only applyTheme assigns recorder, and only onPause and onDestroy clear it; the private setter
 * keeps outside code from replacing it.
 */
class QuestionRecordStep(val question: Question, private val recordingDir: File) : SpeakablePanelController() {
  var recorder: LingoRecorder? = null
    private set

  override fun applyTheme(controller: TestablePageFragment) {
    super.applyTheme(controller)
    panel.showRecording()
    // The question must have a non-null answerTimeout, or this line throws before anything starts.
    val timeout = question.answerTimeout!!
    // Counts down the answer time; the recording stops when it runs out.
    val countdown = CountdownTimer.countdownFromInt(timeout).subscribe(
        object : Consumer<Double> {
          override fun accept(count: Double) {
            val total = timeout.toDouble()
            // The panel gets the total minus the emitted count; for example, a timeout of 10 and a
            // count of 7.0 give 3.0.
            panel.setRecordingProgress(total - count, timeout)
          }
        },
        IgnoreError,
        object : Action {
          override fun run() {
            recorder!!.stop()
          }
        })
    addToComposite(countdown, disposables)
    val recordClicks = panel.controlClicks(QuestionSpeakablePanel.ControlState.record).subscribe(object : Consumer<QuestionSpeakablePanel.ControlState> {
      override fun accept(state: QuestionSpeakablePanel.ControlState) {
        recorder!!.stop()
      }
    })
    addToComposite(recordClicks, disposables)
    val absolutePath = FileUtils.instance.createTempFileIn(".wav", recordingDir).absolutePath
    recorder = LingoRecorder()
    // The stop listener is attached before start, so every stop, whether from the timer, a tap or
    // the lifecycle, reaches RecorderCallback.
    recorder!!.setOnRecordStopListener(RecorderCallback(controller))
    recorder!!.setOnVolumeListener(object : com.liulishuo.engzo.lingorecorder.volume.OnVolumeListener {
      override fun onVolume(volume: Double) {
        // Non-positive volumes are skipped. Others are fed as their distance from 30; for example,
        // 45 gives 15 and 20 gives 10.
        if (volume > 0) {
          val baseline = 30.0
          panel.feedAmplitude(abs(volume - baseline))
        }
      }
    })
    recorder!!.start(absolutePath)
  }

  override fun onPause(controller: TestablePageFragment) {
    super.onPause(controller)
    // Once the recorder is dropped here, recording again needs a fresh applyTheme.
    recorder!!.stop()
    recorder = null
  }

  override fun onDestroy(controller: TestablePageFragment) {
    super.onDestroy(controller)
    recorder!!.stop()
    recorder = null
  }

  private inner class RecorderCallback(private val controller: TestablePageFragment) : LingoRecorder.OnRecordStopListener {

    /**
     * The checks run in a fixed order: error, then a finishing activity, then an empty file, and
     * only after those does the result count as success.
     */
    override fun onRecordStop(error: Throwable?, result: LingoRecorder.OnRecordStopListener.Result) {
      val recordFilePath = result.outputFilePath
      if (error != null) {
        // On error, the partial file is deleted before the dialog appears. Dismissing the dialog
        // shows the question again, which restarts the step.
        FileUtils.instance.deletePath(recordFilePath)
        controller.containerActivity.showErrorWithCallback(error).subscribe(RetryAfterFailure())
        return
      }
      // When the activity is finishing, the file is left in place and the page does not advance.
      if (controller.containerActivity.isFinishing) {
        return
      }
      // An empty file usually means the recording permission was denied.
      if (FileUtils.instance.fileSize(recordFilePath) <= 0L) {
        FileUtils.instance.deletePath(recordFilePath)
        controller.containerActivity.alertDialogWithCallback(
            "\u97f3\u9891\u5f55\u5236\u5931\u8d25, \u8bf7\u5f00\u542f\u5f55\u97f3\u6743\u9650\u91cd\u65b0\u8ddf\u8bfb!"
        ).subscribe(RetryAfterDenial())
        return
      }
      val encoder = SpeechRecorder
      // The cache stores the converted file's path, not the .wav path, and it is stored before
      // advance is called.
      val audioPath = encoder.convertWavToPcm(recordFilePath)
      controller.cachedAudioPaths.put(question.id, audioPath)
      controller.advance()
      panel.evaluatorVisualizerView.reset()
    }

    /**
     * The dialog's Int choice is ignored. Both retry consumers do the same thing: show the same
     * question again.
     */
    private inner class RetryAfterDenial : Consumer<Int> {
      override fun accept(choice: Int) {
        controller.showQuestion(question)
      }
    }

    private inner class RetryAfterFailure : Consumer<Int> {
      override fun accept(choice: Int) {
        controller.showQuestion(question)
      }
    }
  }

  // Errors from the countdown are ignored.
  private object IgnoreError : Consumer<Throwable> {
    override fun accept(error: Throwable) {}
  }
}
