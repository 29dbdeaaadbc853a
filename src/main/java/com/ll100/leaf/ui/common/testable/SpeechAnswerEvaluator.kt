/*
 * Scores the recorded spoken answers for one page of questions and turns them into answer records.
 * Applying the theme wires a redo button and a retry action, then starts evaluateQuestions2. That
 * method runs evaluateQuestions to get one recognised text or match rate per question, then
 * evaluateAll to convert each recording with FFmpeg and pass an AnswerRecord to the presenter.
 * Recordings are looked up by question id in the shared recordFiles map, and each stage keeps
 * question order by concatenating the per-question streams. On success the fragment clears its
 * audio cache and resets; on failure the panel switches to a retry state.
 */
package com.ll100.leaf.ui.common.testable

import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.model.AnswerRecord
import com.ll100.leaf.model.QuestionInput2
import com.ll100.leaf.speech.AudioRecognizer
import com.ll100.leaf.model2.QuestionType
import com.ll100.leaf.ui.common.speakable.QuestionSpeakablePanel
import com.ll100.leaf.utils.FileUtils
import com.ll100.leaf.utils.GsonHelper
import com.ll100.leaf.vendor.speech.LeafSpeechManager
import com.ll100.leaf.vendor.speech.NotEnoughDataException
import com.ll100.leaf.vendor.speech.OverallScoreResult
import com.ll100.leaf.vendor.speech.PcmScoreResult
import com.ll100.leaf.vendor.speech.SkEgnResult
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.LinkedList

/**
 * recordFiles maps question ids to recording paths and is read by both evaluation and encoding;
 * evaluationMode is passed unchanged to every speech engine call.
 */
class SpeechAnswerEvaluator(
    private val recordFiles: MutableMap<Long, String>,
    private val page: QuestionPage,
    val presenter: AnswerInputManager,
    private val recordingDir: File,
    private val controller: TestablePageFragment,
    private val evaluationMode: Int
): SpeakablePanelController() {

    /**
     * Handlers are registered before the first evaluation starts, and all subscriptions are
     * collected in disposables.
     */
    override fun applyTheme(controller: TestablePageFragment) {
        super.applyTheme(controller)

        panel.bindClickAction(panel.evaluatorLeftButton) {
            // confirmDialog emits only for the confirm button, so doOnNext clears the cache and
            // shows the summary on confirm alone; the mapped boolean is not read.
            controller.containerActivity.confirmDialog("是否重做该大题？", " 放弃后将不保存", "确定", "取消")
                    .map { index -> index == 0 }
            .doOnNext {
                controller.clearAudioCache()
                controller.showSummary()
            }.subscribe().addToComposite(disposables)
        }

        // The retry state is set by the failure branch of evaluateQuestions2, so a tap there
        // reruns evaluation and encoding for every question, not only the one that failed.
        panel.actionButtonTap(QuestionSpeakablePanel.ControlState.retry).subscribe({
            evaluateQuestions2(controller)
        }, {}).addToComposite(disposables)

        evaluateQuestions2(controller)
    }

    /**
     * Needs the SpeakableResult list from evaluateQuestions; a question with no matching result
     * still gets a record, with null text and match rate.
     */
    fun encodeAnswer(ffmpeg: FFmpeg, input: QuestionInput2, speakableResults: List<SpeakableResult>): Observable<AnswerRecord> {
        val answerRecord = AnswerRecord(input)
        val speakableResult = speakableResults.firstOrNull { speakableResult -> speakableResult.questionId == input.questionId }

        // Converts a percentage to a fraction with two decimals, e.g. 87.5 gives 0.875, which
        // HALF_EVEN rounds to 0.88, while 86.5 gives 0.865, which rounds to 0.86.
        answerRecord.answerMatchRate = speakableResult?.matchRate?.let { matchRate -> matchRate.divide(BigDecimal(100), 2, RoundingMode.HALF_EVEN) }
        answerRecord.answerText = speakableResult?.text

        val file = FileUtils.createTempFileIn(".m4a", recordingDir)
        val recordFilename = file.absolutePath
        // A question with no recorded path fails the stream, and evaluateAll then fails as a
        // whole.
        val audioFilePath = recordFiles[input.questionId] ?: return Observable.error(LeafException("音频文件缺失, 需要重新跟读. 请先检查录音权限是否开启, 或者磁盘空间是否已满."))
        return SkEgnResult
            .convertFile(ffmpeg, audioFilePath, recordFilename)
            .map {
                // The record points at the converted .m4a file in recordingDir, not at the
                // original recording.
                answerRecord.localAudioUrl = recordFilename
                answerRecord
            }
    }

    /**
     * Builds one stream per question, choosing recognition or scoring by question type and
     * presenter language.
     */
    fun evaluateQuestions(): Observable<List<SpeakableResult>> {
        val answerCheckObservables = page.questions.map { question ->
            val filepath = recordFiles[question.id]
            // The return is non-local (map is inline), so one missing file fails the whole
            // evaluation before any engine call is made.
            if (FileUtils.fileSize(filepath) < 0) {
                return Observable.error<List<SpeakableResult>>(LeafException("未找到音频文件"))
            }
            // Speech questions yield text with a null match rate; every other branch yields a
            // match rate with null text, or an error.
            if (question.type === QuestionType.speech) {
                when (presenter.language) {
                    "chinese" -> recognizeChinese(filepath!!).map { text ->
                        SpeakableResult(question.id, null, text)
                    }
                    "english" -> recognizeEnglish(filepath!!).map { text ->
                        SpeakableResult(question.id, null, text)
                    }
                    else -> Observable.create<String> { it.onError(LeafException("不支持该学科")) }
                        .map { text -> SpeakableResult(question.id, null, text) }
                }
            } else if (question.type === QuestionType.dialog) {
                // Only the first input's evaluationAnswers are scored.
                evaluateDialog(filepath!!, question.inputs.first().evaluationAnswers).map { matchRate ->
                    SpeakableResult(question.id, matchRate, null)
                }
            } else if (presenter.language == "chinese") {
                // The engine core type depends only on the language: "para.eval.cn" for chinese,
                // "para.eval" for english.
                evaluateParagraph(filepath!!, question.inputs.first().evaluationAnswers, "para.eval.cn").map { matchRate ->
                    SpeakableResult(question.id, matchRate, null)
                }
            } else if (presenter.language == "english") {
                evaluateParagraph(filepath!!, question.inputs.first().evaluationAnswers, "para.eval").map { matchRate ->
                    SpeakableResult(question.id, matchRate, null)
                }
            } else {
                Observable.create<String> { it.onError(LeafException("不支持该学科")) }
                    .map { text -> SpeakableResult(question.id, null, text) }
            }
        }

        // concat subscribes to each question's stream only after the previous one completes, so
        // engine calls never overlap and the results follow question order; the first error ends
        // the list.
        return Observable.concat(answerCheckObservables).toList().toObservable()
    }

    fun recognizeChinese(path: String): Observable<String> {
        // The context is force-unwrapped, so the fragment must be attached when this runs.
        return AudioRecognizer(controller.context!!, path).recognize()
    }

    /**
     * Alternatives are joined with "|", so ["yes [ANY]", "no"] becomes "yes anarchy|no".
     */
    fun evaluateDialog(path: String, correctAnswers: List<String>): Observable<BigDecimal> {
        // The [ANY] wildcard is passed to the engine as a plain word
        val answerText = correctAnswers.joinToString("|") { text -> text.replace("[ANY]", "anarchy") }
        return LeafSpeechManager(controller.containerActivity)
            .recordAsObservable("choice.rec", answerText, 0, path, evaluationMode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map { resultJson ->
                val resultJson2 = JSONObject(resultJson).getString("result")
                // Only the "result" field of the engine JSON is parsed before the overall score is
                // taken.
                GsonHelper.fromJson2<OverallScoreResult>(resultJson2, OverallScoreResult::class.java).getOverall(BigDecimal(0.94))
            }
            .onErrorResumeNext { e: Throwable ->
                if (e is NotEnoughDataException) {
                    // A recording too short to score counts as zero instead of failing the page.
                    Observable.just(BigDecimal.ZERO)
                } else {
                    Observable.error(e)
                }
            }
    }

    /**
     * Sends an empty reference text and returns the "recognition" string from the result object;
     * too little audio yields "".
     */
    fun recognizeEnglish(path: String): Observable<String> {
        return LeafSpeechManager(controller.containerActivity)
            .recordAsObservable("asr.rec", "", 0, path, evaluationMode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map { result ->
                JSONObject(result).getJSONObject("result").getString("recognition")
            }
            .onErrorResumeNext { e: Throwable ->
                if (e is NotEnoughDataException) {
                    Observable.just("")
                } else {
                    Observable.error(e)
                }
            }
    }

    fun evaluateParagraph(path: String, correctAnswers: List<String>, coreType: String): Observable<BigDecimal> {
        val answerText = correctAnswers.joinToString("|") { text -> text.replace("[ANY]", "anarchy") }
        return LeafSpeechManager(controller.containerActivity)
            .recordAsObservable(coreType, answerText, 0, path, evaluationMode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map { result ->
                val result2 = JSONObject(result).getString("result")
                val scoreResult = GsonHelper.fromJson2<PcmScoreResult>(result2, PcmScoreResult::class.java!!)
                // tmpPcmFile is set before generate, and score is read only after generate has
                // run.
                scoreResult.tmpPcmFile = File(path)
                scoreResult.generate(BigDecimal(0.94))
                BigDecimal(scoreResult.score)
            }
            .onErrorResumeNext { e: Throwable ->
                if (e is NotEnoughDataException) {
                    Observable.just(BigDecimal.ZERO)
                } else {
                    Observable.error(e)
                }
            }
    }

    /**
     * This parameter shadows the constructor's controller. Controls stay disabled until the run
     * either succeeds or reaches the error branch.
     */
    fun evaluateQuestions2(controller: TestablePageFragment) {
        panel.resetToPrompt("正在处理请稍后")
        panel.evaluatorControlButton.isEnabled = false
        panel.hideLeftButton()

        evaluateQuestions().flatMap { speechCheckResults ->
            val ffmpeg = FFmpeg.getInstance(controller.containerActivity.applicationContext)
            evaluateAll(ffmpeg, speechCheckResults)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe({
                controller.clearAudioCache()
                controller.reset()
            }, { e ->
                controller.containerActivity.showError(e)
                // Setting the retry tag makes the next control tap reach the retry subscription in
                // applyTheme.
                panel.setButtonTag(QuestionSpeakablePanel.ControlState.retry)
                panel.setPromptText("处理失败请重试")
                panel.evaluatorControlButton.isEnabled = true

                panel.showLeftButton("重新答题")
            }).addToComposite(disposables)
    }

    /**
     * Each encodeAnswer call is wrapped in Observable.create, so conversion starts only when
     * concat subscribes to it. This runs one conversion at a time in question order, with
     * presenter.onAnswer called for each record before the next begins. The list is mapped to Unit
     * because callers only watch for completion or error.
     */
    fun evaluateAll(ffmpeg: FFmpeg, speakableResults: List<SpeakableResult>): Observable<Any> {
        val answerObservables = LinkedList<Observable<AnswerRecord>>()
        page.questions.forEach { question ->
            answerObservables.add(Observable.create { subscriber ->
                encodeAnswer(ffmpeg, question.inputs.first(), speakableResults).subscribe({ answerRecord ->
                    presenter.onAnswer(answerRecord)
                    subscriber.onNext(answerRecord)
                    subscriber.onComplete()
                }, { e -> subscriber.onError(e) })
            })
        }

        return Observable.concat(answerObservables).toList().toObservable().map { Unit }
    }
}
