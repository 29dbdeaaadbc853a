/*
 * Renders one page of a test paper inside TestablePageActivity's view pager, taking position from
 * the arguments and presenter and ticket code from the activity in onInitialize. onViewReady
 * clears the content column and posts a QuestionViewsBuilder, which later builds question, option,
 * textarea, attachment, solution and formatted-content views for each entry of the page. Events go
 * down to child views through dispatchEvent, while option and textarea callbacks go up through
 * saveAnswer into presenter.onAnswer and then advanceToInput, which moves focus or the pager. The
 * audio panel follows findAudioSuite and the shared presenter.player, through a time-update
 * subscription that is replaced on each bind and disposed in onDestroy.
 */
package com.ll100.leaf.ui.common.testable

import android.app.Activity
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import app.metadata.Version
import cn.jzvd.Jzvd
import com.ll100.bang_talk.R
import com.ll100.leaf.model.AnswerRecord
import com.ll100.leaf.model.ContentNode
import com.ll100.leaf.model.FileReference
import com.ll100.leaf.model.MediaType2
import com.ll100.leaf.model.QuestionInput2
import com.ll100.leaf.model.QuestionSuite
import com.ll100.leaf.model.TextElement
import com.ll100.leaf.model2.BlockType
import com.ll100.leaf.model2.QuestionType
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.widget.SpeakableResultView
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.AudioPlayerEvents
import com.ll100.leaf.utils.AudioPlayerState
import com.ll100.leaf.utils.FileUtils
import com.zhihu.matisse.Matisse
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import viewbinding.bindView
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.dip

@Version(R.layout.fragment_testpaper_page)
open class TestPaperPageFragment2() : BaseFragment(), RecognitionCallback, AvailabilityChecker,
    SummaryListener {

  /**
   * Shared with the parent activity and assigned in onInitialize, so it must run before
   * onViewReady or onVisible touch it.
   */
  lateinit var presenter: AnswerInputManager
  lateinit var parentActivity: TestablePageActivity
  /**
   * Assigned only when the page model is a QuestionPage; nextInput and advanceToInput read it and
   * throw if it was never set.
   */
  lateinit var page: QuestionPage
  var uiListener: SpeakableResultView? = null
  /**
   * Recomputed by findAudioSuite in initAudio and refreshAudioPanel; null means the page has no
   * audio and the panel is hidden.
   */
  var audioMedia: QuestionSuite? = null
    private set
  private var audioSubscription: Disposable? = null

  val audioControlPanel: AudioControlPanelView by bindView(R.id.homework_answer_audio)
  private val containerLayout: RelativeLayout by bindView(R.id.web_view_container_layout)
  protected val contentLayout: LinearLayout by bindView(R.id.test_paper_page_content)
  private val extraLayout: LinearLayout by bindView(R.id.linearLayout)

  override fun onViewReady() {
    // Assumes the entry at this position is a TestablePage; the cast throws otherwise.
    val pageModel = presenter.pages[position] as TestablePage

    // 文档标题页，UI效果和其他页面有点不一样
    when (pageModel) {
      is HeadingEntry -> {
        // Heading pages centre their content vertically; every other page stacks from the top.
        contentLayout.gravity = Gravity.CENTER_VERTICAL
        containerLayout.setBackgroundColor(ContextCompat.getColor(accountActivity(), R.color.white))
      }
      else -> {
        contentLayout.gravity = Gravity.TOP
        if (!presenter.isReady) {
          extraLayout.setBackgroundColor(ContextCompat.getColor(accountActivity(), R.color.white))
          containerLayout.setBackgroundColor(
            ContextCompat.getColor(
              accountActivity(),
              R.color.white
            )
          )
        } else {
          extraLayout.setBackgroundColor(ContextCompat.getColor(accountActivity(), R.color.white))
          containerLayout.setBackgroundColor(
            ContextCompat.getColor(
              accountActivity(),
              R.color.white
            )
          )
        }
      }
    }

    if (pageModel is QuestionPage) {
      page = pageModel
    }

    // 清除既有数据
    contentLayout.removeAllViews()
    // Posted rather than run inline, so the builder reads contentLayout.measuredWidth when the
    // queued runnable executes.
    contentLayout.post(QuestionViewsBuilder(this, pageModel))

    val isExpanded = presenter.expanded
    dispatchEvent(ToggleState(isExpanded))
    refreshAudioPanel()
  }

  /**
   * These flags are set directly by newInstance and are not stored in the arguments bundle.
   */
  var autoAnswer: Boolean = false
  var showSolution: Boolean = false
  var solutionLayout: LinearLayout? = null
    private set
  var readOnly: Boolean = false
    private set
  var paperName: String? = null
    private set
  /**
   * Stays -1 until onInitialize reads the "position" argument, which defaults to 0.
   */
  open var position: Int = -1

  open fun onContentRendered() {
  }

  /**
   * The props are copied with text cleared, so the QuestionView renders only the solution. The
   * layout starts hidden, and each call replaces solutionLayout, so the field refers to the last
   * solution built on the page.
   */
  private fun buildSolutionLayout(props: QuestionProps) {
    solutionLayout = LinearLayout(accountActivity())
    solutionLayout!!.visibility = View.GONE

    val questionView = QuestionView(accountActivity(), null)
    val solutionProps = props.copy()
    solutionProps.text = null
    questionView.renderSolution(solutionProps)

    solutionLayout!!.addView(questionView)
    contentLayout.addView(solutionLayout)
  }

  /**
   * Reuses the record already held in presenter.userInputs for this input id, or creates one. The
   * text is overwritten either way before the record is passed to presenter.onAnswer.
   */
  private fun saveAnswer(currentInput: QuestionInput2, value: String) {
    var item = presenter.userInputs[currentInput.id]
    if (item == null) {
      item = AnswerRecord(currentInput)
    }
    item.answerText = value
    presenter.onAnswer(item)
  }

  fun bindAudioPlayer(audioPlayer: AudioPlayer) {
    // Each call replaces the previous subscription, which is disposed first.
    audioSubscription?.dispose()
    audioSubscription = AudioPlayerEvents.timeUpdates(audioPlayer).subscribe { time ->
      updatePanelState(audioPlayer.state)
      // Duration prefers the suite's mediaDuration and falls back to the player's. audioMedia!!
      // holds because initAudio calls this only after a null check.
      audioControlPanel.updateProgress(time, audioMedia!!.mediaDuration?.toDouble() ?: audioPlayer.duration)
    }
  }

  fun addFormattedContent(formattedContent: List<ContentNode>, props: ViewStyle) {
    val contentLayout = ContentLayout(accountActivity())
    contentLayout.renderContent(formattedContent, props)
    this.contentLayout.addView(contentLayout)
  }

  /**
   * Checks in order: a suite page whose own media is audio, then the suite of the page's first
   * question. It returns null for any other page type or non-audio media.
   */
  fun findAudioSuite(): QuestionSuite? {
    val item = presenter.pages[position]
    // 先看是否文档类型
    if (item is SuitePage && item.suite.mediaType == MediaType2.audio) {
      return item.suite
    }
    // 再看问题上面的是不是音频
    if (item is QuestionPage) {
      // first() throws if the question page has an empty questionList.
      val questionFirst = item.questionList.first()
      val suiteId = questionFirst.suiteId
      if (suiteId != null) {
        val find = presenter.suiteRepo.idIndex.getLast(suiteId)
        if (find?.mediaType == MediaType2.audio) {
          return find
        }
      }
    }
    return null
  }

  /**
   * Flattens the inputs of all page questions in order. With inputs [a, b] and [c] this gives [a,
   * b, c], so next(b) is c and next(c) is null. An input not on the page gives index -1, so a is
   * returned.
   */
  fun nextInput(current: QuestionInput2): QuestionInput2? {
    val inputs = mutableListOf<QuestionInput2>()
    page.questions.forEach { inputs.addAll(it.inputs) }
    val index = inputs.indexOf(current)
    return if (index == inputs.lastIndex) null else {
      inputs[index + 1]
    }
  }

  /**
   * Acts only on a QuestionPage with autoAnswer on and the presenter not ready. It focuses the
   * first input of the first question by dispatching an InputEventWrapper.
   */
  fun autoAnswerFirstInput() {
    val currentPage = presenter.pages[position] as? QuestionPage
    if (currentPage == null) return
    if (autoAnswer) {
      if (presenter.isReady) return
      val questionModel = currentPage.questions.firstOrNull() ?: return
      val input = questionModel.inputs?.first() ?: return
      dispatchEvent(InputEventWrapper(input))
    }
  }

  fun initAudio() {
    audioMedia = findAudioSuite()

    val player = presenter.player
    // Pausing the shared player keeps audio from another page from playing on a page without
    // audio.
    if (audioMedia == null) {
      presenter.player.pause()
      return
    }

    bindAudioPlayer(player)
    audioControlPanel.bind(audioMedia!!, presenter)
  }

  /**
   * After the last input the pager advances. Otherwise focus moves only when the next input's
   * question is a char or input question. The !! requires that question to be on this page.
   */
  fun advanceToInput(current: QuestionInput2) {
    val next = nextInput(current)
    if (next == null) {
      goToNextPage()
    } else {
      val nextQuestion = page.questions.firstOrNull { it.id == next.questionId }!!
      // 目前只支持文本类型自动跳转
      var isTextInput = nextQuestion.type == QuestionType.char || nextQuestion.type ==
        QuestionType.input
      if (!isTextInput) return

      dispatchEvent(InputEventWrapper(next))
    }
  }

  open fun goToNextPage() {
    val parentActivity = parentActivity
    // Moves the activity's pager one item forward.
    parentActivity.viewPager.currentItem = parentActivity.viewPager.currentItem + 1
  }

  fun readReadOnlyFlag(direction: Boolean) {
    readOnly = direction
  }

  override fun checkAvailability(): Observable<Boolean> {
    return super<AvailabilityChecker>.checkAvailability()
  }

  fun refreshAudioPanel() {
    audioMedia = findAudioSuite()
    val player = presenter.player
    if (audioMedia == null) {
      audioControlPanel.setVisibility(View.GONE)
    } else {
      audioControlPanel.setVisibility(View.VISIBLE)
      val controlImageButton = audioControlPanel.audioControlImageButton
      // The playback state is read back from the play button's tag rather than from the player.
      val state = controlImageButton.tag as? AudioPlayerState
      updatePanelState(state)
      // Progress is restored only while playing or paused; any other or missing state resets the
      // bar.
      if (listOf(AudioPlayerState.PLAYING, AudioPlayerState.PAUSED).contains(state)) {
        audioControlPanel.updateProgress(player.position, audioMedia!!.mediaDuration?.toDouble() ?: player.duration)
      } else {
        audioControlPanel.resetProgress()
      }
    }
  }

  /**
   * A null state, or any state not listed, leaves the panel as it is.
   */
  fun updatePanelState(state: AudioPlayerState?) {
    when (state) {
      AudioPlayerState.PLAYING -> audioControlPanel.showPlayingControls()
      AudioPlayerState.PAUSED -> audioControlPanel.showPausedControls()
      AudioPlayerState.ENDED -> audioControlPanel.resetPanel()
      else -> {}
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Handles the Matisse picker result for QuestionAttachmentsView's request code, and only when
    // the result is RESULT_OK.
    if (requestCode == QuestionAttachmentsView.requestCode && resultCode == Activity.RESULT_OK) {
      val resultUri = Matisse.obtainResult(data)
      if (resultUri.filterNotNull().isEmpty()) {
        accountActivity().showMessage("系统无法获取照片，请重试或者尝试从相册中选取")
        return
      }

      // The new selection replaces any earlier attachments instead of adding to them.
      attachments.clear()
      for (uri in resultUri.filterNotNull()) {
        val attachment = FileReference()
        val imageFile =
          FileUtils.instance.copyUriToFile(accountActivity(), uri, accountActivity().currentUser.filesDir)
        // The limit is 10 * 1024 * 1024 = 10,485,760 bytes. One larger file shows a message,
        // clears the whole list and stops before dispatching.
        if (imageFile.length() > 10 * 1024 * 1024) {
          accountActivity().showMessage("请上传小于 10MiB 的文件")
          attachments.clear()
          return
        }
        attachment.fileUrl = imageFile.absolutePath

        attachments.add(attachment)
      }

      // Only the last solution layout built on the page is revealed, and only when showSolution is
      // set.
      if (solutionLayout != null) {
        if (showSolution) {
          solutionLayout!!.visibility = View.VISIBLE
        }
      }
      dispatchEvent(AttachmentGroup(attachments))
    }
  }

  override fun evaluate(key: String, json: List<Map<String, Any>>): Observable<String> {
    // Emits "OK" for every key and payload without reading them.
    return Observable.just("OK")
  }

  override fun onInitialize() {
    // Reads the page index first, because onViewReady and findAudioSuite index presenter.pages
    // with it.
    position = arguments!!.getInt("position", 0)
    parentActivity = activity as TestablePageActivity
    presenter = parentActivity.presenter
    paperName = parentActivity.ticketCode
  }

  override fun onDestroy() {
    super.onDestroy()
    // The subscription is dropped here so the time updates stop reaching this fragment's panel.
    audioSubscription?.dispose()
    audioSubscription = null
    presenter.tts.cancelPending()
    presenter.tts.synthesizer.destroy()
  }

  override fun onPause() {
    super.onPause()
    presenter.tts.cancelPending()
    // Pending speech is cancelled and all videos are released when the page pauses; onInvisible
    // does the same.
    Jzvd.releaseAllVideos()
  }

  /**
   * Walks only the direct children of contentLayout. Attachment views receive AttachmentGroup
   * events only, while QuestionView and AnswerOptionsView receive every event.
   */
  fun dispatchEvent(event: Testable) {
    for (index in 0 until contentLayout.childCount) {
      val view = contentLayout.getChildAt(index)
      if (event is AttachmentGroup && view is QuestionAttachmentsView) {
        view.onAttachmentsAdded(event)
      }
      if (view is QuestionView) {
        view.dispatchEvent(event)
      }
      if (view is AnswerOptionsView) {
        view.dispatchEvent(event)
      }
    }
  }

  /**
   * Filled in onActivityResult and read by QuestionViewsBuilder to decide whether the solution
   * starts visible.
   */
  val attachments = ArrayList<FileReference>()


  override fun onVisible() {
    // initAudio binds the player before refreshAudioPanel reads its state, and the first input is
    // focused last.
    initAudio()
    refreshAudioPanel()
    autoAnswerFirstInput()
  }

  override fun onSummaryLoaded(input: QuestionInput2, content: List<TextElement>) {
  }

  override fun onInvisible() {
    super.onInvisible()
    presenter.tts.cancelPending()
    Jzvd.releaseAllVideos()
  }

  override fun onRecordingChanged(recording: Boolean) {
  }

  override fun onEnabledChanged(enabled: Boolean) {
  }

  companion object Factory {
    fun newInstance(
      position: Int,
      autoAnswer: Boolean,
      showSolution: Boolean,
      readOnly: Boolean
    ): TestPaperPageFragment2 {
      val fragment = TestPaperPageFragment2()
      // Only position is stored in the arguments bundle; the three flags are set on the instance.
      fragment.arguments = bundleOf(
        "position" to position
      )
      fragment.autoAnswer = autoAnswer
      fragment.readReadOnlyFlag(readOnly)
      fragment.showSolution = showSolution
      return fragment
    }
  }

  class QuestionViewsBuilder(private val fragment: TestPaperPageFragment2, private val testablePage: TestablePage) : Runnable {

    override fun run() {
      for (entry in testablePage.entries) {
        // Content width minus 20 dp; for example, 1080 px at density 3 gives 1080 - 60 = 1020 px.
        val width = fragment.contentLayout.measuredWidth - fragment.accountActivity().dip(20)

        val style = ViewStyle(17f, width, entry.id, ContextCompat.getColor(fragment.accountActivity(), R.color.testable_text_color))

        if (entry.isQuestion) {
          val questionView = QuestionView(fragment.accountActivity(), fragment);
          val questionNo = entry.questionNo
          // A null questionId is looked up as -1, and the !! throws if the repository has no such
          // question.
          val questionModel = fragment.presenter.questionRepo.idIndex.getLast(entry.questionId ?: -1L)!!

          val props = QuestionProps(17f, width, questionModel, questionNo, fragment.presenter, entry.id, ContextCompat.getColor(fragment.accountActivity(), R.color.testable_text_color), fragment.readOnly, fragment.showSolution)
          questionView.renderContent(props)
          fragment.contentLayout.addView(questionView)


          // The attachment picker is added only in autoAnswer mode and only for questions that
          // allow attachments.
          if (questionModel.maxAttachmentsCount > 0 && fragment.autoAnswer) {
            val attachmentsView = QuestionAttachmentsView(fragment)
            attachmentsView.bind(props, questionModel.maxAttachmentsCount)
            fragment.contentLayout.addView(attachmentsView)
          }

          if (questionModel.formattedSolution != null) {
            fragment.buildSolutionLayout(props)
            // The solution starts visible when it is requested outside autoAnswer mode, or when
            // attachments already exist.
            if (fragment.showSolution && !fragment.autoAnswer) {
              fragment.solutionLayout!!.visibility = View.VISIBLE
            }
            if (fragment.attachments.isNotEmpty()) {
              fragment.solutionLayout!!.visibility = View.VISIBLE
            }
          }

          if (questionModel.type == QuestionType.select || questionModel.type == QuestionType.boolean) {
            val optionsView = AnswerOptionsView(fragment.accountActivity())
            optionsView.setupOptions(props)
            fragment.contentLayout.addView(optionsView)


            // 在 interactionView 上使用 onUserInput 参数接收用户交互流程
            for (entry in optionsView.itemViews.entries) {
              // Choosing an option saves the answer, resets that option view with markUnchosen and
              // then moves on through advanceToInput.
              entry.value.onUserInput = { input, value ->
                fragment.saveAnswer(input, value)

                entry.value.markUnchosen()
                fragment.advanceToInput(input)
              }
            }
          }

          if (questionModel.type == QuestionType.textarea) {
            val view = QuestionTextAreaView(fragment.accountActivity(), props)
            view.bindQuestion()
            val textArea = view.textArea
            // When the presenter is ready, the textarea cannot take touch focus and has no
            // callback, so no answer is saved from it.
            if (fragment.presenter.isReady) {
              textArea.isFocusableInTouchMode = false
            }
            else {
              textArea.isFocusableInTouchMode = true
              view.onUserInput = { input, value ->
                fragment.saveAnswer(input, value)
              }
            }
            fragment.contentLayout.addView(view)
          }
          // Content of the question's related suite, if any, is appended below the question's own
          // views.
          val relatedSuite = fragment.presenter.suiteRepo.idIndex.getLast(entry.suiteId ?: -1L)
          if (relatedSuite != null) {
            fragment.addFormattedContent(relatedSuite.formattedContent, props)
          }

          // Either branch requires questionScore, which throws if it is null. The enabled branch
          // also passes the activity and the paper name.
          val solutionView = if (fragment.presenter.enabled) {
            fragment.accountActivity().let{
              TestableQuestionLayout(fragment.accountActivity(), fragment).bindWithAnswers(props, it, entry.questionScore!!, fragment.paperName)
            }
          } else {
            TestableQuestionLayout(fragment.accountActivity(), fragment).bindWithoutPaper(props, entry.questionScore!!)
          }
          // The score layout is left out in autoAnswer mode.
          if (solutionView != null && !fragment.autoAnswer) {
            fragment.contentLayout.addView(solutionView)
          }
        } else {
          if (entry.type == BlockType.suite) {
            // Suite blocks render their suite's content, which must exist; other blocks render
            // their own formatted content.
            val relatedSuite = fragment.presenter.suiteRepo.idIndex.getLast(entry.suiteId ?: -1L)!!
            fragment.addFormattedContent(relatedSuite.formattedContent, style)
          } else {
            fragment.addFormattedContent(entry.formattedContent, style)
          }
        }
      }
      // Hook called once, after every entry's views have been added.
      fragment.onContentRendered()
    }
  }
}
