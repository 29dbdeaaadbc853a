/*
 * Shows the graded result of an exam set and lets the learner remove the questions they got right
 * from the error bag, or continue with the remaining questions. onSessionReady reads the exam,
 * elapsed time and subject code from the intent, then refreshExam starts the refresh spinner and
 * onRefresh. onRefresh re-fetches the exam through fetchExamResult, which replaces examInfo and
 * calls showResult. showResult fills the statistics list, the summary texts and the two button
 * handlers. The remove button sends ErrorbagDeleteRequest, and the next button sends
 * ExamNextRequest, which opens ExamPageActivity and finishes this screen.
 */
package com.ll100.leaf.ui.common.testable

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.metadata.Version
import viewbinding.bindView
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.misc.LeafPlaceholder as ErrorbagChangedEvent
import com.ll100.leaf.ui.common.widget.TableViewLinearLayout
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.ExamSet as ExamInfo
import com.ll100.leaf.model.ProcessingState
import com.ll100.leaf.model.QuestionState
import com.ll100.leaf.request.ErrorbagDeleteRequest
import com.ll100.leaf.request.ExamNextRequest
import com.ll100.leaf.request.ExamRequest
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.intentFor

@Version(R.layout.activity_errorbag_redo_result)
class ExamResultActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {

    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.activity_errorbag_redo_result_swipe)
    val stateView: AnswerSheetStatusView by bindView(R.id.activity_errorbag_redo_result_state)
    val titleTextView: TextView by bindView(R.id.activity_errorbag_redo_result_title)
    val detailTextView: TextView by bindView(R.id.activity_errorbag_redo_result_detail)
    val timeTextView: TextView by bindView(R.id.activity_errorbag_redo_result_time)
    val countTextView: TextView by bindView(R.id.activity_errorbag_redo_result_question_count)
    val removeButton: Button by bindView(R.id.activity_errorbag_redo_result_button)
    val nextButton: Button by bindView(R.id.activity_errorbag_next_result_button)
    val remainTextView: TextView by bindView(R.id.activity_errorbag_remain_text_view)
    val errorbagContinueLayout: TableViewLinearLayout by bindView(R.id.errorbag_continue_answer_layout)
    val recyclerView: RecyclerView by bindView(R.id.recycler)

    lateinit var examInfo: ExamInfo

    /**
     * Set from the "time" extra in onSessionReady, where a missing extra gives 0. showResult
     * unwraps it with !!, so showResult must not run before onSessionReady.
     */
    private var elapsedTime: Long? = null

    private val recycleData = ArrayList<Answer>()
    lateinit var subjectCode: String
    lateinit var recycleAdapter: StatisticsPageAdapter

    /**
     * Runs only after the delete request succeeds. It posts ErrorbagChangedEvent on the default
     * EventBus for any subscribers and disables further taps on the remove button.
     */
    private fun markQuestionsRemoved() {
        EventBus.getDefault().post(ErrorbagChangedEvent())
        removeButton.isClickable = false
        removeButton.text = "已移除"
    }

    /**
     * Asks the server for the next exam built from examInfo. On success it opens ExamPageActivity
     * in testing mode; on failure it shows the error and this screen stays open.
     */
    private fun handleRedoClick() {
        showProgressDialog("正在创建新试卷...")
        request(ExamNextRequest().apply { prepare(); setExam(examInfo) })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    val params = arrayOf<Pair<String, Any?>>("exam" to it, "testing" to true, "subjectCode" to subjectCode, "previewFragmentClass" to ExamSubmitFragment::class.java)
                    val bundle = Bundle()
                    // Null values are skipped rather than written to the bundle, which is why the
                    // !! below cannot fail.
                    for (param in params) {
                        if (param.second != null) {
                            bundle.putAll(bundleOf(param.first to param.second!!))
                        }
                    }
                    // Same key that showResult reads from its own intent.
                    bundle.putBoolean("intentInBottomOutBottom", true)
                    startActivity(intentFor<ExamPageActivity>().putExtras(bundle))
                    overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
                    dismissDialog()
                    // Finishing removes the result screen, so going back from the new exam does
                    // not return here.
                    finish()
                }, Consumer { showError(it) })
    }
    private fun refreshExam() {
        // Posting waits until the layout is attached so the spinner can show. onRefresh is called
        // directly because setting isRefreshing from code does not fire the refresh listener.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    private fun fetchExamResult() {
        val request = ExamRequest().apply {
            setPath()
            setExam(examInfo.id)
        }
        request(request)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(Action { swipeRefreshLayout.isRefreshing = false })
                .subscribe(Consumer { examInfo = it; showResult() }, Consumer { showError(it) })

    }

    override fun onRefresh() {
        fetchExamResult()
    }

    fun showResult() {
        // For example, a count of 3 puts 3 into the prompt and enables the next button. A count of
        // 0 hides the continue section, and no next listener is set.
        if (examInfo.remainRecordsCount > 0) {
            remainTextView.text = "你还有${examInfo.remainRecordsCount}题没做, 是否继续答题?"
            nextButton.setOnClickListener { handleRedoClick() }
        } else {
            errorbagContinueLayout.visibility = View.GONE
        }

        val inBottomOutBottom = intent.getBooleanExtra("intentInBottomOutBottom", false)

        val examContent = examInfo.exam
        val questions = examContent.questions
        val questionIdMap = HashMap<Long, Long>()
        for (question in questions) {
            for (input in question.inputs) {
                questionIdMap[input.id] = question.id
            }
        }
        // pages、结果
        val questionRepo = examContent.buildQuestionRepo()
        val suiteRepo = examContent.buildSuiteRepo()
        val answerInputs = examContent.answerInputs
        val answerInputMap = HashMap<Long, AnswerInput>()
        for (answerInput in answerInputs) {
            answerInputMap[answerInput.questionInputId] = answerInput
        }
        // Turns the paper entries into the pages that the statistics adapter lists.
        var mergeRule = MergeLastPageRule(true)
        mergeRule.process(examContent.testPaperEntries, questionRepo, suiteRepo)
        val pages = mergeRule.buildPages()

        // The id passed in is sent as "entryId" so ExamPageActivity can open at that entry.
        val clickHandler: (Long) -> Unit = { questionId ->
            val intent = Intent(this, ExamPageActivity::class.java)
            intent.putExtra("exam", examInfo)
            intent.putExtra("interpretation", examContent.interpretation)
            intent.putExtra("entryId", questionId)
            intent.putExtra("subjectCode", subjectCode)
            startActivity(intent)
        }

        val style = TestableStyle.FINISHED
        val payload = ArrayList<QuestionState>()
        // The adapter is given the FINISHED style and one Answer for each answer input of the
        // exam.
        recycleAdapter = StatisticsPageAdapter(pages, questionRepo, clickHandler, style, payload, answerInputs.map { Answer(it) })
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = recycleAdapter

        // 去掉做错的
        val questionIds = questions.map { it.id }
        val collectedQuestionIds = examContent.collectedQuestionIds()
        // Questions not collected as wrong count as correct. For example, questions 1, 2 and 3
        // with collected {2} give cleared [1, 3]. The detail text then reports 2 right and 1
        // wrong.
        val clearedQuestionIds = questionIds.subtract(collectedQuestionIds).toList()

        // Every showResult call replaces this listener, so a delete uses the cleared ids from the
        // latest refresh.
        removeButton.setOnClickListener {
            val builder = AlertDialog.Builder(this@ExamResultActivity)
            builder.setCancelable(false)
            builder.setMessage("确定要将错题移出错题袋吗?")
            // Only the positive button sends the delete. After a failure the error is shown and
            // the button stays clickable for a retry.
            builder.setPositiveButton("确定") { dialog, which ->
                request(ErrorbagDeleteRequest().apply { prepare();setQuestionIds(clearedQuestionIds) })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer {
                            markQuestionsRemoved()
                        }, Consumer {
                            showError(it)
                        })

            }
            builder.setNegativeButton("取消") { dialog, which ->
            }
            showBuilderDialog(builder)
        }

        countTextView.text = "题目数: ${questions.size}"
        titleTextView.text = examInfo.headingTitle
        // Depends on elapsedTime having been set in onSessionReady.
        timeTextView.text = "用时: ${DateFormatUtils.formatMinutesSeconds(elapsedTime!!)}"
        detailTextView.text = Html.fromHtml("<font color=#A2A2A2>您做对了 </font> <font color=#02B2CC>" + clearedQuestionIds.size + "</font><font color=#A2A2A2> 题, 做错了</font><font color=#02B2CC>" + collectedQuestionIds.size + "</font><font color=#A2A2A2> 题</font>")
        val exam = examInfo.state
        // The status view is hidden only in the processed state and shown in every other state.
        if (exam === ProcessingState.processed) {
            stateView.visibility = View.GONE
        } else {
            stateView.visibility = View.VISIBLE
        }
    }

    override fun onSessionReady(savedInstanceState: Bundle?) {

        // 获取试卷信息
        val bundle = intent.extras!!
        // The "exam" extra must hold a serializable ExamInfo, or the cast throws.
        examInfo = bundle.getSerializable("exam") as ExamInfo
        var pages = bundle.getSerializable("pages") as  ArrayList<TestablePage>
        elapsedTime = bundle.getLong("time")
        subjectCode = bundle.getString("subjectCode")!!

        setupToolbar()
        setToolbarTitle("批改")

        // Does not need the listener registered below, because refreshExam calls onRefresh itself.
        refreshExam()

        swipeRefreshLayout.setOnRefreshListener(this)
    }
}
