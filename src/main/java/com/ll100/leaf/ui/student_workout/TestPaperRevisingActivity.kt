package com.ll100.leaf.ui.student_workout

import android.view.View
import com.ll100.leaf.ui.common.testable.QuestionStatViews
import com.ll100.leaf.ui.common.testable.ResultCodes
import com.ll100.leaf.ui.common.testable.RevisionDialog
import com.ll100.leaf.utils.FileUtils
import com.ll100.leaf.v3.model.Homework
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.HomeworkRecord
import com.ll100.leaf.model.MediaLoader
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.PaperBundle
import com.ll100.leaf.model.QuestionIdCollector
import com.ll100.leaf.v3.model.RevisionItem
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
    // Submitting with no recorded answers is refused; only a non-empty answer store reaches the
    // server.
    if (answerStore().answers().isEmpty()) {
      showToast("不能交白卷")
    } else {
      submitHomework()
    }
  }

  override fun onPaperLoaded(entries: List<TestPaperEntry>, revisionItems: List<RevisionItem>, questionRepo: QuestionIdCollector, suiteRepo: MediaLoader) {
    super.onPaperLoaded(entries, revisionItems, questionRepo, suiteRepo)

    val activity = this

    bindStatViews(QuestionStatViews.create(entries, questionRepo, suiteRepo, null, null, activity, testableMode(), revisionItems))
  }

  override fun loadExtras() {
    // The paper, homework paper and homework extras are required; a missing one fails here with a
    // null-pointer error, while answerSheet and revisionItems may be absent.
    testPaperInfo = readExtra("testPaperInfo")!! as PaperBundle
    homeworkPaper3 = readExtra("homeworkPaper")!! as HomeworkPaper
    answerSheet = readExtra("answerSheet") as HomeworkRecord?
    homework = readExtra("homework")!! as Homework
    testPaper = testPaperInfo.getTestPaper()
    // Absent revision items become an empty list, so later casts to Serializable and MutableList
    // work on ArrayList.
    revisionItems = (readExtra("revisionItems") as List<RevisionItem>?) ?: ArrayList()

    Timber.i("TestPaper: %s", testPaper.id)

    val testPaperEntries = testPaperInfo.getTestPaperEntries()
    val questionRepo = testPaperInfo.buildQuestionRepo()
    val suiteRepo = testPaperInfo.buildSuiteRepo()
    loadPaper(testPaperEntries, questionRepo, suiteRepo, revisionItems)
  }

  override fun onPageChanged(position: Int) {
    super.onPageChanged(position)

    // the last page offers the submit button
    if (position >= pageCount() - 1) {
      getMenuButton2()!!.visibility = View.VISIBLE
      getMenuButton2()!!.text = "提交"
      getMenuButton2()!!.setOnClickListener { checkAndSubmit() }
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
    // Relaunches this activity with the updated answer sheet and revision items, then closes the
    // current one so only the new instance remains.
    return handler@ { revisionItems ->
      activity.startActivityForResult(activity.intentFor<TestPaperRevisingActivity>(
          "testing" to true,
          "homework" to homework,
          "testPaperInfo" to testPaperInfo,
          "homeworkPaper" to homeworkPaper3,
          "answerSheet" to answerSheet,
          "revisionItems" to (activity.revisionItems as Serializable)
      ), 0)
      finish()
    }
  }

  fun submitHomework() {
    showLoadingDialog("正在提交答案")
    val request = ReviseAnswerSheetRequest()
    request.useRevisePath()
    request.setHomework(this.homework)
    // Requires the answer sheet extra; revising without one fails here.
    request.setAnswerSheet(answerSheet!!)
    request.addAnswerInputs(answerStore().answers().values.toList())

    this.request(request)
        .observeOn(AndroidSchedulers.mainThread())
        .doFinally { dismissDialog()
          // the local recordings are removed once the submission ends
          for(input in answerStore().answers().values) {
            FileUtils.deletePath(input.getLocalAudioUrl());
          }
        }
        .subscribe({ answerSheet ->
          this.answerSheet = answerSheet
          // Posts the server's returned sheet so other screens can refresh before the dialog
          // appears.
          EventBus.getDefault().post(this.answerSheet)

          val activity = this@TestPaperRevisingActivity
          // The dialog is given the question ids answered in this round and the live revision
          // items list, which it may change.
          RevisionDialog(
            activity,
            activity.answerSheet,
            activity.answerStore().answers().values.map { it.getQuestionId() },
            buildSubmitHandler(),
            buildDismissHandler(),
            activity.revisionItems as MutableList<RevisionItem>
          ).show()
        }, { throwable ->
          showError(throwable)
        })
  }
}
