/*
 * Shows a preview of the answer sheet before it is submitted. Each time the fragment becomes
 * visible or is pulled to refresh, it collects answers from the presenter, counts the unfinished
 * questions and shows that count in a styled message. It then rebuilds the list adapter from the
 * pages and answers, and tapping an item selects that question in the host activity. The submit
 * button is refused when no question is finished, asks for confirmation when some are unfinished,
 * and otherwise submits straight away. onInitialize must run before any refresh, and pages must
 * already be assigned.
 */
package com.ll100.leaf.ui.common.testable

import android.app.AlertDialog
import android.content.Intent
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.ParsedRequest
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.HomeworkRecord
import com.ll100.leaf.model.PaperSummary
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.student_workout.TestPaperActivity
import com.ll100.leaf.utils.FileUtils
import com.ll100.leaf.utils.ListAggregator as ListUtils
import io.reactivex.Observable
import io.reactivex.functions.Function
import viewbinding.bindView

@Version(R.layout.fragment_testable_preview)
open class TestablePreviewFragment2: BaseFragment(), AvailabilityChecker, SwipeRefreshLayout.OnRefreshListener {
	lateinit var testableActivity: TestablePageActivity

	lateinit var presenter: AnswerInputManager
	private val recycler: RecyclerView by bindView(R.id.recycler)
	val recyclerView: RecyclerView by bindView(R.id.recycler)
	val submitButton: Button by bindView(R.id.preview_submit_button)
	val submitTextView: TextView by bindView(R.id.preview_submit_text)
	lateinit var recycleAdapter: StatisticsPageAdapter
	val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)
	/**
	 * Replaced on every refresh; countUnfinishedQuestions reads it, so the count reflects the last
	 * refresh only.
	 */
	private var answers: List<Answer> = mutableListOf()

	/**
	 * Must be assigned by whoever creates the fragment before it is first shown, or refreshPreview
	 * throws.
	 */
	lateinit var pages: List<TestablePage>

	var schoolbook: Schoolbook? = null
		private set

	override fun checkAvailability(): Observable<Boolean> {
		return super<AvailabilityChecker>.checkAvailability()
	}

	@Throws(AccountInvalidException::class)
	override fun onInitialize() {
		super.onInitialize()

		// The host must be a TestablePageActivity; any other activity makes this cast throw.
		testableActivity = activity as TestablePageActivity
		setPosition(arguments!!.getInt("position", 0))
		// Yields null when the argument is missing or is not a Schoolbook.
		schoolbook = arguments!!.getSerializable("schoolbook") as? Schoolbook
		presenter = testableActivity.presenter
		submitButton.setOnClickListener { confirmSubmit() }
		swipeRefreshLayout.setOnRefreshListener(this)
	}

	override fun onVisible() {
		super.onVisible()

		this.refreshPreview()
	}

	/**
	 * Both submit paths in confirmSubmit end here, so without an override, submitting does
	 * nothing.
	 */
	open fun submitAnswerSheet() {

	}

	override fun onRefresh() {
		refreshPreview()
	}

	open fun setPosition(position: Int) {
	}

	private fun refreshPreview() {
		answers = presenter.collectAnswers(presenter.questionRepo.items)

		val unfinishedCount = this.countUnfinishedQuestions()
		val messageText = SpannableStringBuilder("您还有 ")
		val countText = SpannableString(" $unfinishedCount 题 ")
		// The middle span carries the count; with 3 unfinished questions it is " 3 题 ", drawn in
		// the warning colour at 1.5 times the size. view!! requires the view to exist at this
		// point.
		countText.setSpan(
			ForegroundColorSpan(ContextCompat.getColor(view!!.context, R.color.warning)),
			0, countText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
		)
		countText.setSpan(RelativeSizeSpan(1.5F), 0, countText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
		val subtitle = SpannableString(" 未完成")
		messageText.append(countText); messageText.append(subtitle);
		submitTextView.text = messageText

		// A new adapter is built on every refresh; its click callback passes a question id to
		// navigateToQuestion.
		recycleAdapter = StatisticsPageAdapter(pages, testableActivity.presenter.questionRepo, { navigateToQuestion(it) }, TestableStyle.PREVIEW, mutableListOf(), answers)
		recyclerView.layoutManager = LinearLayoutManager(activity)
		recyclerView.adapter = recycleAdapter
		// Clears the pull-to-refresh spinner, which is also reached when the refresh came from
		// onVisible.
		swipeRefreshLayout.isRefreshing = false
	}

	fun navigateToQuestion(questionId: Long) {
		testableActivity.selectEntry(questionId)
	}

	fun requireTargetId(): Long {
		// Throws if the host has no test paper id.
		return testableActivity.testPaperId!!
	}

	/**
	 * Dismisses the dialog, optionally deletes the local files and attachment files of every user
	 * input, then returns the sheet and its spent time to the caller under answerResultCode and
	 * closes the activity.
	 */
	open fun finishWithAnswerSheet(answerSheet: HomeworkRecord, removeFiles: Boolean) {
		val answeredQuestions = presenter.userInputs.map { it.value }
		baseActivity().dismissDialog()
		if (removeFiles) {
			answeredQuestions.forEach { it.removeLocalFiles(); it.attachments.forEach { FileUtils.deletePath(it.fileUrl) };  }
		}
		val intent = Intent()
		intent.putExtra("answerSheet", answerSheet)
		intent.putExtra("spentTime", answerSheet.spentTime)
		activity!!.setResult(TestPaperActivity.answerResultCode, intent)
		activity!!.finish()
	}

	private fun confirmSubmit() {
		// The number of questions is at most the unfinished count only when nothing is answered.
		// With 10 questions and 10 unfinished, a message is shown; an empty repo (0 <= 0) is also
		// refused.
		if (presenter.questionRepo.items.count() <= countUnfinishedQuestions()) {
			showMessage("不能交白卷")
		} else {
			val unfinishedCount = countUnfinishedQuestions()
			// With 3 unfinished, a confirmation dialog appears; with 0 unfinished, the sheet is
			// submitted with no prompt.
			if (unfinishedCount > 0) {
				val builder = AlertDialog.Builder(activity)
				builder.setCancelable(false)
				builder.setTitle("是否提交")
				builder.setMessage("您还有 $unfinishedCount 题没有完成")
				builder.setPositiveButton("确定") { di, i -> submitAnswerSheet() }
				builder.setNegativeButton("取消") { di, i -> }
				baseActivity().showBuilderDialog(builder)
			} else {
				submitAnswerSheet()
			}
		}
	}

	// Question entries on all pages minus the questions that already have a filled answer
	private fun countUnfinishedQuestions(): Int {
		// Grouping by question id makes several filled inputs of one question count once. With 5
		// question entries and filled answers for question ids 1, 1 and 2, there are 2 groups, so
		// 3 questions are unfinished.
		val savedAnswers = answers.filter { it.state != AnswerState.unfilled }
			.groupBy { it.questionId }
		return ListUtils.sumOfInts(pages, Function<TestablePage, Int> { page ->
			page.entries.count { it.isQuestion }
		}) - savedAnswers.size
	}

	fun showMessage(message: String) {
		baseActivity().showMessage(message)
	}

	fun showError(error: Throwable) {
		baseActivity().showError(error)
	}

	fun showProgressMessage(message: String) {
		baseActivity().showProgressDialog(message)
	}

	fun <T> performRequest(request: ParsedRequest<T>): Observable<T> {
		return baseActivity().request(request)
	}

	var collectedEntries: List<PaperSummary> = mutableListOf()

	/**
	 * Seconds spent on the paper so far, as the host's timer counts them.
	 */
	val paperId: Long get() = testableActivity.spentTime ?: 0L
}
