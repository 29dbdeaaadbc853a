/*
 * Shows one error-book answer sheet, chosen by position from a paged list owned by the hosting
 * RecordPageActivity. onInitialize must run first to set position and the list; onViewReady then
 * loads that entry and, after layout, fills parentLayout with video, suite, question, solution and
 * option views. bindRecord fills the bottom detail panel with the correct answer, a remove button
 * and an audio playlist whose clip lengths are measured one file at a time. The presenter's
 * AnswerInputManager and its player are shared by the question views and the audio control panel;
 * the removed flag decides which remove control the panel shows.
 */
package com.ll100.leaf.ui.student_errorbag

import android.app.AlertDialog
import android.content.DialogInterface
import android.net.Uri
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.MediaType2
import com.ll100.leaf.model.QuestionSuite
import com.ll100.leaf.request.ErrorbagDeleteRequest
import com.ll100.leaf.base.PagedList
import com.ll100.leaf.ui.student_workout.StudentWorkoutMarker
import com.ll100.leaf.model2.QuestionType
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.testable.AnswerInputManager
import com.ll100.leaf.ui.common.testable.AudioControlPanelView
import com.ll100.leaf.ui.common.testable.OptionView
import com.ll100.leaf.ui.common.testable.QuestionProps
import com.ll100.leaf.ui.common.testable.QuestionSuiteView
import com.ll100.leaf.ui.common.testable.QuestionView
import com.ll100.leaf.ui.common.testable.Testable
import com.ll100.leaf.ui.common.testable.TestableVideoLayout
import com.ll100.leaf.ui.common.testable.ToggleState
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.AudioPlayerEvents
import com.ll100.leaf.utils.AudioPlayerState
import viewbinding.bindView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.subjects.BehaviorSubject
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.bundleOf

@Version(R.layout.fragment_record_page)
class RecordPageFragment : BaseFragment() {
  // Init
  lateinit var errorbagRecordPaginations: PagedList<AnswerSheet>
  lateinit var testPaperView: RecordPageActivity

  // UI
  lateinit var presenter: AnswerInputManager
  lateinit var questionContentView: QuestionView
  /**
   * Becomes true only after the delete request succeeds; updateRemoveButton then hides the button
   * and shows the text view instead.
   */
  var removed: Boolean = false
  /**
   * Stays -1 until onInitialize reads the argument, which falls back to 0 when it is missing.
   */
  var position: Int = -1
    private set
  private var answerInputs: List<AnswerInput> = mutableListOf()

  override fun onInitialize() {
    // The cast throws if the fragment is attached to any other activity.
    testPaperView = activity as RecordPageActivity
    position = arguments!!.getInt("position", 0)
    errorbagRecordPaginations = testPaperView.errorbagRecordPaginations
  }

  companion object Factory {
    fun newInstance(position: Int) : RecordPageFragment {
      val fragment = RecordPageFragment()
      // Keeping the position in the arguments bundle lets Android restore it when it recreates the
      // fragment.
      fragment.arguments = bundleOf("position" to position)
      return fragment
    }
  }

  override fun onViewReady() {
    // The detail content starts hidden; setupDetailToggle makes it visible on the first tap.
    recordDetailView.contentLayout.visibility = View.GONE
    recordDetailView.detailOpenText.text = "打开题目详解"

    presenter = AnswerInputManager(baseActivity())

    // Wrapping the load in an Rx subscribe means an exception thrown synchronously inside this
    // lambda reaches the error handler below.
    Observable.just("OK").subscribe({
      errorbagRecordPaginations.load(position, 0L) {
        val question = it.question
        val suite = it.questionSuite
        val interpretation = it.interpretation
        interpretation.build()
        // A separate list, so changes made to answerInputs leave the record's own list as it was
        // loaded.
        answerInputs = ArrayList(it.answerInputs)
        presenter.expanded = false
        presenter.ready = true
        presenter.interactive = true
        if (suite != null) {
          presenter.suiteRepo.add(suite)
        }
        presenter.setAnswerInputs(answerInputs)
        presenter.sheetRepo = interpretation
        // Cleared first so a repeated load does not stack a second copy of every view.
        parentLayout.removeAllViews()
        // Posted so measuredWidth is read after parentLayout has been laid out, since the props
        // use it for the content width.
        parentLayout.post {
          val props = QuestionProps(17f, parentLayout.measuredWidth, question, question.suitePosition, presenter, it.question.id, ContextCompat.getColor(baseActivity(), R.color.testable_text_color), false, true)

          if (suite?.mediaType == MediaType2.video) {
            // props.lineCount is passed as the video position argument.
            addVideoView(suite, props.lineCount)
          }

          // Runs before the question views are added; their events are only broadcast later, when
          // the detail toggle is tapped.
          bindRecord(props, it)
          if (suite != null && !suite.hide) {
            val questionSuiteView = QuestionSuiteView(baseActivity(), props)
            questionSuiteView.bindSuite(suite)
            parentLayout.addView(questionSuiteView)
          }
          // content
          questionContentView = QuestionView(baseActivity(), null)
          questionContentView.renderContent(props)
          parentLayout.addView(questionContentView)

          // Calls stopChildren on each QuestionView child added so far, which includes
          // questionContentView.
          for (k in 0 until parentLayout.childCount) {
            val child = parentLayout.getChildAt(k)
            if (child is QuestionView) {
              child.stopChildren()
            }
          }

          // The solution card is added only when formattedSolution is neither null nor empty.
          if (question.formattedSolution.isNullOrEmpty().not()) {
            addQuestionCard(props)
          }

          // options
          if (question.type == QuestionType.select || question.type == QuestionType.boolean) {
            for (option in question.options) {
              val optionView = OptionView(baseActivity())
              optionView.bind(option, props)
              parentLayout.addView(optionView)
            }
          }
        }

        // Called in the load callback itself, not inside the post, so the audio panel can be set
        // up before the question views exist.
        refreshAudioPanel(it)
      }

    }, {
      baseActivity().showError(it)
    })
  }

  override fun onDestroyView() {
    super.onDestroyView()
    recordDetailView.audioPlayer.release()
    presenter.player.release()
    cn.jzvd.Jzvd.releaseAllVideos()
  }

  /**
   * Pausing rather than releasing keeps the players usable when the page becomes visible again;
   * videos are released either way.
   */
  override fun onInvisible() {
    super.onInvisible()
    recordDetailView.audioPlayer.pause()
    presenter.player.pause()
    cn.jzvd.Jzvd.releaseAllVideos()
  }

  private fun addQuestionCard(props: QuestionProps) {
    val card = LinearLayout(baseActivity())
    val sp = QuestionView(baseActivity(), null)
    // The solution view gets a copy, so clearing text does not change the props shared by the
    // other views.
    val res = props.copy().apply { text = null }
    sp.renderSolution(res)
    card.addView(sp)
    parentLayout.addView(card)
  }

  private fun setupDetailToggle() {
    // The tag encodes the panel state: 100 means closed, 200 means open.
    recordDetailView.detailLayout.tag = 100
    recordDetailView.detailLayout.setOnClickListener {
      // Captured before contentLayout is made visible. On a closing tap the content is already
      // showing, so height is the full panel, and translationY of height minus the header height
      // leaves only the header on screen.
      val height = recordDetailView.height
      recordDetailView.contentLayout.visibility = View.VISIBLE
      recordDetailView.post {
        if (recordDetailView.detailLayout.tag == 100) {
          recordDetailView.translationY = 0f
          recordDetailView.detailOpenText.text = "关闭题目详解"
          recordDetailView.detailLayout.tag = 200
          // Bottom padding equal to the open panel's height keeps the question content from being
          // hidden behind it.
          parentLayout.setPadding(0, 0, 0, recordDetailView.height)
          broadcastEvent(ToggleState(true))
          recordDetailView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.pop_enter_anim))
        } else {
          parentLayout.setPadding(0, 0, 0, 0)
          recordDetailView.detailOpenText.text = "打开题目详解"
          recordDetailView.translationY = height.toFloat() - recordDetailView.detailLayout.height
          recordDetailView.detailLayout.tag = 100
          broadcastEvent(ToggleState(false))
          recordDetailView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.pop_exit_anim))
        }
      }
    }
  }

  private fun updateRemoveButton(it: AnswerSheet) {
    if (removed) {
      recordDetailView.removeButtton.visibility = View.GONE
      recordDetailView.removeTextView.visibility = View.VISIBLE
    } else {
      recordDetailView.removeButtton.visibility = View.VISIBLE
      recordDetailView.removeTextView.visibility = View.GONE
      // The record is handed to the listener so the delete request knows which question to remove.
      recordDetailView.removeButtton.setOnClickListener(RemoveClickListener(it))
    }
  }

  private fun bindRecord(props: QuestionProps, record: AnswerSheet) {
    setupDetailToggle()
    updateRemoveButton(record)

    // Reset so a rebound page starts with the panel in place, before any toggle moves it.
    recordDetailView.translationY = 0f
    recordDetailView.showCorrectAnswer(props)

    val items = buildPlaylist(record)
    // With no audio the panel's item list is never bound.
    if (items.isEmpty()) return

    // distinct keeps each file from being measured twice when several segments share a url.
    val urls: List<String> = items.map { it.audioUrl }.distinct()
    // Each url is released only after the previous one has been measured
    val semaphore = BehaviorSubject.createDefault(1)
    Observable
        .zip(Observable.fromIterable(urls), semaphore, BiFunction<String, Int, String> { url, _ -> url })
        .flatMap { url ->
          val audioPlayer = AudioPlayer()
          audioPlayer.prepare(baseActivity(), Uri.parse(url)).map {
            val duration = audioPlayer.duration
            // The player exists only to read the duration, so it is released as soon as that value
            // is taken.
            audioPlayer.release()
            semaphore.onNext(1)
            url to duration
          }
        }
        .reduce(hashMapOf<String, Double>(), BiFunction<HashMap<String, Double>, Pair<String, Double>, HashMap<String, Double>> { result, pair ->
          result[pair.first] = pair.second
          result
        })
        .subscribe ({ pairMap ->
          for (item in items) {
            // Only segments without an explicit end get the file's full length; the finish segment
            // keeps finishMediaDuration.
            if (item.endTime == null) {
              item.endTime = pairMap[item.audioUrl]
            }
          }

          // Keeps only segments longer than 3 seconds, so a clip measured at 2.5 seconds is
          // dropped.
          val filteredItems: List<AudioSegment> = items.filter { it.endTime!! - it.startTime > 3 }
          recordDetailView.bindItems(filteredItems) {
            baseActivity().showError(it)
          }
        }, {
          // A measuring failure closes the activity rather than showing a panel with incomplete
          // clips.
          baseActivity().showErrorAndFinish(it)
        })
  }

  fun setupAudioPlayback(player: AudioPlayer, suite: QuestionSuite) {
    val audioDuration = suite.mediaDuration
    // suite.mediaDuration, when present, caps playback and sets the progress total; otherwise the
    // player's own duration is used.
    val totalDuration = audioDuration?.toDouble() ?: player.duration

    AudioPlayerEvents.timeUpdates(player).subscribe {
      audioControlPanelView.updateProgress(it, totalDuration)
      // Past the cap, playback is paused, rewound to 0 and the progress bar reset.
      if (audioDuration != null && it > audioDuration) {
        player.pause()
        player.seekTo(0.0)
        audioControlPanelView.updateProgress(0.0, totalDuration)
      }
    }

    AudioPlayerEvents.events(player).subscribe({
      updatePlaybackState(it)
    }) {
      baseActivity().showError(it)
    }
  }

  fun addVideoView(suite: QuestionSuite, videoPosition: Int) {
    val layout = TestableVideoLayout(baseActivity())
    layout.setupVideo(suite, videoPosition)
    parentLayout.addView(layout)
  }

  /**
   * Segment ids are 1 for the opening media, index + 2 for each answer with audio and 99 for the
   * finishing media.
   */
  fun buildPlaylist(record: AnswerSheet): List<AudioSegment> {
    val question = record.question
    val segments = mutableListOf<AudioSegment>()

    question.beginMediaUrl?.let {
      segments += AudioSegment(id = 1, startTime = 0.0, endTime = null, audioUrl = it)
    }

    record.answerInputs.forEachIndexed { index, answer ->
      if (answer.answerAudioUrl != null) {
        // Answers without audio are skipped, so ids can have gaps, for example 2 and 4 when the
        // second answer has no recording.
        segments += AudioSegment(index + 2, 0.0, null, audioUrl = answer.answerAudioUrl!!)
      }
    }

    val finishMediaUrl = question.finishMediaUrl
    val finishMediaDuration = question.finishMediaDuration
    // The finish segment is added only when both url and duration exist, and its end time is fixed
    // from that duration.
    if (finishMediaUrl != null && finishMediaDuration != null) {
      segments += AudioSegment(99, 0.0, finishMediaDuration.toDouble(), audioUrl = finishMediaUrl)
    }

    return segments
  }

  fun findAudioSuite(record: AnswerSheet): QuestionSuite? {
    val suite = record.questionSuite
    // Only audio suites that have a media url get the control panel.
    return if (suite?.mediaType == MediaType2.audio && suite.mediaUrl != null) {
      suite
    } else {
      null
    }
  }

  fun refreshAudioPanel(record: AnswerSheet) {
    val suite = findAudioSuite(record)
    val player = presenter.player
    if (suite == null) {
      audioControlPanelView.visibility = View.GONE
    } else {
      audioControlPanelView.visibility = View.VISIBLE

      // The presenter's player may already be playing or paused, so the panel is synced to its
      // current state first.
      updatePlaybackState(player.state)

      if (arrayListOf(AudioPlayerState.PLAYING, AudioPlayerState.PAUSED).contains(player.state)) {
        audioControlPanelView.updateProgress(player.position, suite.mediaDuration?.toDouble() ?: player.duration)
      } else {
        audioControlPanelView.resetProgress()
      }

      setupAudioPlayback(player, suite)
      audioControlPanelView.bind(suite, presenter)
    }
  }

  fun updatePlaybackState(event: AudioPlayerState) {
    when (event) {
      AudioPlayerState.PLAYING -> {
        audioControlPanelView.showPlayingControls()
      }
      AudioPlayerState.PAUSED -> {
        audioControlPanelView.showPausedControls()
      }
      AudioPlayerState.ENDED -> {
        audioControlPanelView.resetPanel()
      }
      else -> {
      }
    }
  }

  /**
   * Only QuestionView and OptionView children receive the event; other child views are ignored.
   */
  fun broadcastEvent(event: Testable) {
    for (i in 0 until parentLayout.childCount) {
      val view = parentLayout.getChildAt(i)
      if (view is QuestionView) {
        view.dispatchEvent(event)
      }
      if (view is OptionView) {
        view.onAnswerEvent(event)
      }
    }
  }

  private inner class RemoveClickListener(private val record: AnswerSheet) : View.OnClickListener {
    override fun onClick(v: View?) {
      val builder = AlertDialog.Builder(baseActivity())
      // Not cancelable, so the dialog closes only through one of its two buttons.
      builder.setCancelable(false)
      builder.setMessage("确定要将错题移出错题袋")
      builder.setPositiveButton("确定", ConfirmRemoveListener())
      builder.setNegativeButton("取消", CancelRemoveListener())
      baseActivity().showBuilderDialog(builder)
    }

    private inner class ConfirmRemoveListener : DialogInterface.OnClickListener {
      override fun onClick(dialog: DialogInterface?, which: Int) {
        baseActivity().showProgressDialog("正在移除")
        // Disabled while the request runs so a second tap cannot send another delete; doFinally
        // re-enables it on success or failure.
        recordDetailView.removeButtton.isEnabled = false
        val req = ErrorbagDeleteRequest()
        req.prepare()
        req.setQuestionIds(listOf(record.question.id))
        baseActivity().request(req)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
              recordDetailView.removeButtton.isEnabled = true
              baseActivity().dismissDialog()
            }
            .subscribe({
              // Set before updateRemoveButton, which reads it to swap the button for the removed
              // text.
              removed = true
              updateRemoveButton(record)
              // StudentMainActivity reloads the error-book tab on this event, so its counts drop.
              EventBus.getDefault().post(StudentWorkoutMarker())
            }, {
              baseActivity().showError(it)
            })
      }
    }
  }

  /**
   * Cancelling does nothing beyond closing the dialog.
   */
  private fun CancelRemoveListener() = DialogInterface.OnClickListener { dialog, which ->
  }

  /**
   * Bound from the fragment's layout, so these views can only be used once the view has been
   * created.
   */
  val recordDetailView: RecordDetailView by bindView(R.id.record_detail_view)

  val parentLayout: LinearLayout by bindView(R.id.record_parent_layout)

  val audioControlPanelView: AudioControlPanelView by bindView(R.id.record_source_audio)
}
