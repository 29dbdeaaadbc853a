/*
 * Renders one page of a test paper (questions, suites and formatted text) into a vertical layout,
 * and runs a spoken-answer session over it as a queue of panel modes. prepareSession clears cached
 * audio and answers, asks for permissions and starts the speech engine, then fills the queue
 * through buildStages. startPendingMode shows the queue head and locks paging. Each advance drops
 * the head until the queue is empty, after which a SpeechAnswerEvaluator takes over. While the
 * mode queue is active, isUntouched is false, and checkAvailability asks before the user leaves
 * the page.
 */
package com.ll100.leaf.ui.common.testable

import android.Manifest
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.ll100.bang_talk.R
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.model.ContentNode
import com.ll100.leaf.model.AnswerState as InputState
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.speakable.QuestionSpeakablePanel
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.DimensionUtils
import com.ll100.leaf.utils.FileUtils
import com.ll100.leaf.vendor.speech.LeafSpeechManager
import com.stkouyu.SkEgnManager
import com.stkouyu.listener.OnInitEngineListener
import com.stkouyu.setting.EngineSetting
import com.yanzhenjie.permission.AndPermission
import app.metadata.Version
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import viewbinding.bindView
import org.jetbrains.anko.bundleOf
import java.util.HashMap
import java.util.LinkedList

@Version(value=R.layout.fragment_testpaper_dialog_page)
open class TestablePageFragment: BaseFragment(), AvailabilityChecker {
  val questionSpeakablePanel by bindView<QuestionSpeakablePanel>(R.id.test_paper_page_speakable_view)
  val contentLayout by bindView<LinearLayout>(R.id.test_paper_page_content_layout)
  /**
   * Handed unchanged to SpeechAnswerEvaluator when the queue runs out.
   */
  var startIndex = 0
  var isShowingAnswers = false
  var isReadOnly = false
  /**
   * Stays true until startPendingMode starts a session; while true, checkAvailability lets the
   * user leave without a dialog.
   */
  var isUntouched = true
  private val disposables = CompositeDisposable()
  /**
   * The head is the stage being shown; advance removes it and moves on to the next one.
   */
  private val pageModes: MutableList<SpeakablePanelController> = LinkedList()
  private var currentMode: SpeakablePanelController? = null
  val audioPlayer: AudioPlayer = AudioPlayer()
  val player: AudioPlayer get() = audioPlayer
  /**
   * Index into presenter.pages; it is -1 until onInitialize reads it from the arguments.
   */
  open var position: Int = -1
  lateinit var presenter: AnswerInputManager
  /**
   * Recorded audio file paths; clearAudioCache deletes each file and then empties the map.
   */
  val cachedAudioPaths: MutableMap<Long, String> = HashMap()
  lateinit var containerActivity: TestablePageActivity
  private val ctx get() = userBaseActivity

  /**
   * Pauses playback first so audio from the previous stage does not keep playing into the next
   * one.
   */
  private fun resumeMode(mode: SpeakablePanelController) {
    audioPlayer.pause()
    switchMode(mode)
  }

  fun addFormattedContent(formattedContent: List<ContentNode>, props: ViewStyle){
    val contentLayout = ContentLayout(ctx)
    contentLayout.renderContent(formattedContent, props)
    this.contentLayout.addView(contentLayout)
  }

  /**
   * The old mode gets onPause before it is replaced, and the panel is attached before applyTheme
   * runs, so the new mode can use it.
   */
  fun switchMode(mode: SpeakablePanelController) {
    currentMode?.onPause(this@TestablePageFragment)
    currentMode = mode
    mode.panel = questionSpeakablePanel
    mode.applyTheme(this)
  }

  fun initSpeechEngine(): Observable<Boolean> {
    // Emits true once the engine has started, and emits an error if a permission is refused or
    // startup fails; it never completes.
    return Observable.create<Boolean> { subscriber ->
      AndPermission.with(this@TestablePageFragment).runtime()
          .permission(
              Manifest.permission.RECORD_AUDIO,
              Manifest.permission.WRITE_EXTERNAL_STORAGE,
              Manifest.permission.READ_EXTERNAL_STORAGE,
              Manifest.permission.READ_PHONE_STATE
          )
          .onGranted { data ->
            val setting = EngineSetting.getInstance(ctx)
            setting.setEngineType("multi")
            setting.setAutoDetectNetwork(true)
            setting.setOnInitEngineListener(object : OnInitEngineListener {
              override fun onStartInitEngine() {
                // Only success of initialisation emits true; the stream does not complete here.
              }

              override fun onInitEngineSuccess() {
                subscriber.onNext(true)
              }

              override fun onInitEngineFailed() {
                subscriber.onError(LeafException("初始化音频识别引擎失败, 请退出重试!"))
              }
            })

            val egnManager = SkEgnManager.getInstance(ctx)
            egnManager.initEngine("YOUR_APP_KEY", "YOUR_SECRET_KEY", null, setting)
          }
          .onDenied {
            subscriber.onError(LeafException("获取麦克风权限失败"))
          }
          .start()
    }
  }

  fun clearAudioCache() {
    for ((_, path) in cachedAudioPaths) {
      FileUtils.deletePath(path)
    }
    cachedAudioPaths.clear()
  }

  /**
   * Removes the stored answer of every input on every question of this page, by input id, and then
   * deletes the recordings.
   */
  fun clearAnswers() {
    val paper = currentPaper!!
    for (question in paper.questionList) {
      for (input in question.inputs) {
        presenter.userInputs.remove(input.id)
      }
    }

    clearAudioCache()
  }

  /**
   * Goes back to the binder mode, unlocks paging and marks the page as untouched.
   */
  fun finishSession() {
    switchMode(QuestionSpeakableBinder())
    containerActivity.enablePaging()
    isUntouched = true
  }

  val currentPaper: ConditionalEntry?
    get() {
      // The safe cast followed by !! throws if the page at position is not a ConditionalEntry, so
      // callers never receive null.
      return (presenter.pages[position] as? ConditionalEntry)!!
    }

  fun notifyEntrySelected(entry: TestPaperEntry?) {
    // A null entry is sent as id -1.
    dispatchEvent(LongId(entry?.id ?: -1))
  }

  fun showSummary() {
    switchMode(PreviewTestable())
  }

  /**
   * Must only be called while the queue holds at least its current stage, since first() throws on
   * an empty list. For example, with [SuiteMediaItem, QuestionAnswerAction], the first call
   * resumes QuestionAnswerAction and the second one builds the evaluator.
   */
  open fun advance() {
    pageModes.remove(pageModes.first())
    val nextMode = pageModes.firstOrNull()
    if (nextMode != null) {
      resumeMode(nextMode)
    } else {
      val answerValidator = SpeechAnswerEvaluator(cachedAudioPaths, currentPaper!!, presenter, ctx.currentUser.filesDir, this, startIndex)
      switchMode(answerValidator)
    }
  }

  /**
   * Queues the stages in entry order. A suite gives one media stage if it has both a URL and a
   * duration. A question gives its begin media, then its answer step, then its finish media, and
   * each media stage is added only when both of its fields exist. A question with only finish
   * media therefore yields [QuestionAnswerAction, TimedAudioTestable].
   */
  fun buildStages(): Observable<Any> {
    pageModes.clear()
    for (item in currentPaper!!.entries) {
      if (item.isSuite) {
        // Throws if the suite id is missing from the repository.
        val suite = presenter.suiteRepo.idIndex.getLast(item.suiteId ?: -1)!!
        if (suite.mediaUrl != null && suite.mediaDuration != null) {
          pageModes.add(SuiteMediaItem(item, suite))
        }
      }
      if (item.isQuestion) {
        val question = presenter.questionRepo.idIndex.getLast(item.questionId ?: -1)!!
        if (question.beginMediaUrl != null && question.beginMediaDuration != null) {
          pageModes.add(ImageSegmentEntry(item, question))
        }
        pageModes.add(QuestionAnswerAction(item, question))
        if (question.finishMediaUrl != null && question.finishMediaDuration != null) {
          pageModes.add(TimedAudioTestable(question.finishMediaUrl!!, question.finishMediaDuration!!.toDouble()))
        }
      }
    }

    // A single value, so that prepareSession can chain this step after the engine has started.
    return Observable.just(0)
  }

  /**
   * The steps run in order: clear old data, start the engine, then build the stages, and stages
   * are built once for each true emitted by the engine.
   */
  fun prepareSession(): Observable<Any> {
    return Observable
        .just(0)
        .doOnNext(Consumer {
          clearAudioCache()
          clearAnswers()
        })
        .flatMap(Function {
          initSpeechEngine()
        }).flatMap(Function {
          buildStages()
        })
  }

  /**
   * Destroys the current mode and forgets it, so a later switchMode does not call onPause on it.
   */
  fun reset() {
    currentMode?.onDestroy(this)
    currentMode = null
  }

  override fun onDestroy() {
    super.onDestroy()
    reset()
    val manager = LeafSpeechManager(ctx)
    manager.recycle()
    disposables.clear()
  }

  override fun onPause() {
    super.onPause()
    audioPlayer.pause()
  }

  override fun checkAvailability(): Observable<Boolean> {
    if (isUntouched) {
      return Observable.just(true)
    }

    // The first button ("确定") is index 0 and maps to true.
    return containerActivity.confirmDialog("是否放弃该题？", " 放弃后将不保存", "确定", "取消")
        .map {
          it == 0
        }
        .doOnNext {
          containerActivity.enablePaging()
          isUntouched = true
          this.clearAnswers()
          this.clearAudioCache()
          this.reset()
        }
  }

  /**
   * Does nothing when buildStages queued no stages.
   */
  fun startPendingMode() {
    if (pageModes.isNotEmpty()) {
      isUntouched = false
      containerActivity.disablePaging()
      switchMode(pageModes.first())
    }
  }

  fun showQuestion(question: Question) {
    switchMode(QuestionRecordStep(question, ctx.currentUser.filesDir))
  }

  /**
   * Only direct children that are QuestionView or ContentLayout receive the event; score layouts
   * are skipped.
   */
  fun dispatchEvent(event: LongId) {
    (0 until contentLayout.childCount).forEach {
      val child = contentLayout.getChildAt(it)
      if (child is QuestionView) {
        child.dispatchEvent(event)
      }
      if (child is ContentLayout) {
        child.dispatchEvent(event)
      }
    }
  }

  override fun onVisible() {
    super.onVisible()
    // Example: with 3 inputs on the page, 3 states that are all filled show the binder mode, while
    // only 2 states, or any unfilled one, show the summary.
    val states = presenter.collectAnswers(currentPaper!!.questionList)
    // Every input of this page already has an answer
    if (states.size == currentPaper!!.questionList.flatMap { it.inputs }.size && states.all { it.state != InputState.unfilled }) {
      switchMode(QuestionSpeakableBinder())
      return
    }
    showSummary()
  }

  override fun onInvisible() {
    super.onInvisible()
    reset()
  }

  override fun onInitialize() {
    super.onInitialize()

    // If the arguments lack them, the defaults are position 0 and subject "english".
    position = arguments!!.getInt("position", 0)
    val subjectCode = arguments!!.getString("subjectCode", "english")

    containerActivity = activity as TestablePageActivity
    presenter = containerActivity.presenter
    presenter.language = subjectCode
  }

  override fun onViewReady() {
    contentLayout.removeAllViews()
    // Posted so that contentLayout has been measured before its width is read.
    contentLayout.post {
      currentPaper?.entries?.let {
        for (entry in it) {
          val style = ViewStyle(17f, contentLayout.measuredWidth, entry.id, ContextCompat.getColor(ctx, R.color.testable_text_color))
          if (entry.isQuestion) {
            val questionView = QuestionView(ctx, null)
            val questionNo = entry.questionNo

            val question = presenter.questionRepo.idIndex.getLast(entry.questionId ?: -1)
            val screenWidth = DimensionUtils.screenWidth(ctx)
            // Question views use the screen width, while other content uses the measured layout
            // width.
            val props = QuestionProps(17f, screenWidth, question!!, questionNo, presenter, entry.id, ContextCompat.getColor(ctx, R.color.testable_text_color), isShowingAnswers, isReadOnly)
            questionView.renderContent(props)
            contentLayout.addView(questionView)

            val questionLayout = TestableQuestionLayout(ctx)
            val paperScore = entry.questionScore!!
            // The score layout is added only when bindWithoutPaper returns one.
            val layout = questionLayout.bindWithoutPaper(props, paperScore)
            if (layout != null) {
              contentLayout.addView(layout)
            }
          } else if (entry.isSuite) {
            val suite = presenter.suiteRepo.idIndex.getLast(entry.suiteId ?: -1)!!
            addFormattedContent(suite.formattedContent, style)
          } else {
            addFormattedContent(entry.formattedContent, style)
          }
        }
      }
    }
  }

  companion object Factory {
    fun newInstance(position: Int, readOnly: Boolean, showsAnswers: Boolean, startIndex: Int, subject: String?): TestablePageFragment {
      val fragment = TestablePageFragment()
      // Only position and subject go into the arguments bundle; the three flags below are set as
      // plain fields.
      fragment.arguments = bundleOf(
          "position" to position,
          "subjectCode" to subject)
      fragment.isReadOnly = readOnly
      fragment.isShowingAnswers = showsAnswers
      fragment.startIndex = startIndex
      return fragment
    }
  }
}
