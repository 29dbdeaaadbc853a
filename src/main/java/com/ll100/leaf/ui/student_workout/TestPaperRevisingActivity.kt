/*
 * Screen for revising a submitted test paper: it rebuilds read-only question pages from the paper
 * bundle, answer sheet and revision items in the intent, and it puts a submit button on the last
 * page. The submit button sends the student's new inputs as a revision. The returned answer sheet
 * is then posted on the EventBus, and a RevisionDialog lets the student revise again by
 * relaunching this screen, or close it. onIntentLoaded fills the lateinit fields that the submit
 * path reads later.
 */
package com.ll100.leaf.ui.student_workout

import android.view.View
import com.ll100.leaf.ui.common.testable.QuestionStatViews
import com.ll100.leaf.ui.common.testable.ResultCodes
import com.ll100.leaf.ui.common.testable.RevisionDialog
import com.ll100.leaf.utils.FileUtils
import com.ll100.leaf.model.Courseware as Homework
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.HomeworkRecord
import com.ll100.leaf.model.MediaLoader
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.PaperBundle
import com.ll100.leaf.model.QuestionIdCollector
import com.ll100.leaf.model.QuestionState as RevisionItem
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.request.ReviseAnswerSheetRequest
import io.reactivex.android.schedulers.AndroidSchedulers
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.intentFor
import timber.log.Timber
import java.io.Serializable

class TestPaperRevisingActivity: ResultCodes() {
  lateinit var testPaperInfo: PaperBundle
  lateinit var homeworkPaper3: HomeworkPaper
  lateinit var homework: Homework
  lateinit var testPaper: Paper

  private fun checkAndSubmit() {
    // Submitting with no inputs is refused with a message, so the request never carries an empty
    // answer list.
    if (presenter.userInputs.isEmpty()) {
      showMessage("不能交白卷")
    } else {
      submitHomework()
    }
  }

  override fun preparePages(entries: List<TestPaperEntry>, revisionItems: List<RevisionItem>, questionRepo: QuestionIdCollector, suiteRepo: MediaLoader) {
    super.preparePages(entries, revisionItems, questionRepo, suiteRepo)

    val activity = this

    // Replaces any presenter the base class set with a read-only one that also carries the
    // revision items.
    presenter = QuestionStatViews.buildReadOnly(entries, questionRepo, suiteRepo, null, null, activity, requireAccount(), revisionItems)
  }

  override fun onIntentLoaded() {
    // The testPaperInfo, homeworkPaper and homework extras are required and throw when absent;
    // answerSheet may be null, and revisionItems falls back to an empty list.
    testPaperInfo = intent.getSerializableExtra("testPaperInfo")!! as PaperBundle
    homeworkPaper3 = intent.getSerializableExtra("homeworkPaper")!! as HomeworkPaper
    answerSheet = intent.getSerializableExtra("answerSheet") as HomeworkRecord?
    homework = intent.getSerializableExtra("homework")!! as Homework
    testPaper = testPaperInfo.testPaper
    revisionItems = (intent.getSerializableExtra("revisionItems") as List<RevisionItem>?) ?: ArrayList()

    Timber.i("TestPaper: %s", testPaper.id)

    val testPaperEntries = testPaperInfo.testPaperEntries
    val questionRepo = testPaperInfo.buildQuestionRepo()
    val suiteRepo = testPaperInfo.buildSuiteRepo()
    initPageViewList(testPaperEntries, questionRepo, suiteRepo, revisionItems)
  }

  override fun updatePageUI(position: Int) {
    super.updatePageUI(position)

    // the last page offers the submit button
    if (position >= pageCount() - 1) {
      // With 5 pages, position 4 passes because 4 >= 5 - 1; with no pages the test still holds,
      // since 0 >= -1.
      menuButton!!.visibility = View.VISIBLE
      menuButton!!.text = "提交"
      menuButton!!.setOnClickListener { checkAndSubmit() }
    }
  }

  fun buildDismissHandler(): (dialog: RevisionDialog) -> Unit {
    return handler@ { dialog ->
      dialog.dismiss()
      finish()
    }
  }

  fun buildSubmitHandler(): (revisionItems: List<RevisionItem>) -> Unit {
    val activity = this
    return handler@ { revisionItems ->
      activity.startActivityForResult(activity.intentFor<TestPaperRevisingActivity>(
          "testing" to true,
          "homework" to homework,
          "testPaperInfo" to testPaperInfo,
          "homeworkPaper" to homeworkPaper3,
          "answerSheet" to answerSheet,
          "revisionItems" to (activity.revisionItems as Serializable)
      ), 0)
      // The new instance gets testing = true and the current revisionItems, and this one finishes
      // so that only the relaunched copy remains.
      finish()
    }
  }

  fun submitHomework() {
    showProgressDialog("正在提交答案")
    val request = ReviseAnswerSheetRequest()
    request.useRevisePath()
    request.setHomework(this.homework)
    // Requires an answerSheet extra; without one this throws after the progress dialog is already
    // showing.
    request.setAnswerSheet(answerSheet!!)
    request.addAnswerInputs(presenter.userInputs.values.toList())

    // doFinally runs on success and on error, so the progress dialog closes and the recordings are
    // deleted either way; results are observed on the main thread because they update views.
    this.request(request)
        .observeOn(AndroidSchedulers.mainThread())
        .doFinally { dismissDialog()
          // the local recordings are removed once the submission ends
          for(input in presenter.userInputs.values) {
            FileUtils.deletePath(input.localAudioUrl);
          }
        }
        .subscribe({ answerSheet ->
          this.answerSheet = answerSheet
          // Subscribers on the default EventBus receive the updated sheet before the dialog opens.
          EventBus.getDefault().post(this.answerSheet)

          val activity = this@TestPaperRevisingActivity
          RevisionDialog(
            activity,
            activity.answerSheet,
            activity.presenter.userInputs.values.map { it.questionId },
            buildSubmitHandler(),
            buildDismissHandler(),
            activity.revisionItems as MutableList<RevisionItem>
          ).show()
        }, { throwable ->
          showError(throwable)
        })
  }
}
