/*
 * Loads a homework's answer sheets and test paper, keeps only the questions that still have
 * pending (unchecked) inputs, and lists them in a pull-to-refresh RecyclerView. Tapping a question
 * opens CheckQuestionActivity with the answer sheets holding pending input for it. When that
 * screen returns, the inputs it reports are removed from the local sheets without refetching, and
 * the list is rebuilt. If no pages remain, the screen finishes with HomeworkMainActivity's refresh
 * result code.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import c.k.a.a_2
import com.ll100.bang_talk.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.AnswerSheetListRequest
import com.ll100.leaf.client.TestPaperRequest
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.Homework
import com.ll100.leaf.model.InputStatus
import com.ll100.leaf.model.SuiteRepo
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.ui.common.testable.EntriesPage
import com.ll100.leaf.ui.common.testable.EntryListBuilder
import com.ll100.leaf.ui.common.testable.Page
import com.ll100.leaf.ui.common.testable.SectionPage
import com.ll100.leaf.v3.model.Workathoner
import d.a.e_2
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import kotterknife.bindView
import org.jetbrains.anko.startActivityForResult
import java.io.Serializable


@a_2(R.layout.activity_homework_check_preview)
class CheckTestPaperActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    lateinit var homework: Homework
    lateinit var testPaper: TestPaper
    /**
     * Assigned only after a successful load. onActivityResult can only be reached through a click
     * set up in showPages, which runs after the first load.
     */
    lateinit var answerSheets: ArrayList<AnswerSheet>
    lateinit var suiteRepo: SuiteRepo

    val checkPreviewRecycleView: RecyclerView by bindView(R.id.homework_check_preview_recycle)


    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.homework_check_swipe_to_refresh)


    private var questionIds = arrayListOf<Long>()
    /**
     * Maps each question id to the sheets that have at least one pending input for it. A set is
     * used so that a sheet with two pending inputs on one question appears only once. The map is
     * rebuilt by buildPages and shared with the adapter.
     */
    var questionAnswerSheetMap: MutableMap<Long, MutableSet<AnswerSheet>> = hashMapOf()
    private val pages = arrayListOf<Page>()

    var workathoners = arrayListOf<Workathoner>()

    companion object {
        // Request code for CheckQuestionActivity and its result code when inputs were checked
        val checkedResultCode: Int = 101
        // Result code whose intent carries "uncheckedQuestionMapping" and "questionId".
        val uncheckedResultCode: Int = 103
    }

    /**
     * Rebuilds questionAnswerSheetMap, pages and suiteRepo from answerSheets and testPaper. It
     * must run before showPages, because the click handler reads suiteRepo.
     */
    private fun buildPages() {
        questionIds.clear()
        pages.clear()
        questionAnswerSheetMap.clear()

        answerSheets.forEach { answerSheet ->
            answerSheet.userInputs.forEach { userInput ->
                if(userInput.status == InputStatus.pending) {
                    // For example, sheet A has two pending inputs on question 5 and sheet B has
                    // one. The result is {5: {A, B}}.
                    questionAnswerSheetMap[userInput.questionId] = questionAnswerSheetMap[userInput.questionId] ?: mutableSetOf()
                    questionAnswerSheetMap[userInput.questionId]!!.add(answerSheet)
                }
            }
        }
        val builder = EntryListBuilder(false)
        // Entry pages survive only if their question has pending inputs. Section pages always
        // survive.
        builder.setPageFilter { page, section ->
            when (page) {
                is EntriesPage -> questionAnswerSheetMap[page.question.id] != null
                is SectionPage -> true
                else -> false
            }
        }
        builder.addEntries(testPaper.entries)
        // The predicate passed to collectPages is true only for a list that contains at least one
        // EntriesPage.
        pages.addAll(builder.collectPages { it.any { page -> page is EntriesPage } })
        suiteRepo = builder.buildSuiteRepo()

    }

    private fun showPages() {
        checkPreviewRecycleView.adapter = CheckHomeworkRecycleAdapter(pages, questionAnswerSheetMap) { questionEntry ->
            val question = questionEntry.question!!
            // A question without a suiteId is looked up with -1.
            val suite = suiteRepo.suites.find(question.suiteId ?: -1)

            val answerSheets1: List<AnswerSheet>? =
                questionAnswerSheetMap[question.id]?.toList()
            // checkedResultCode (101) doubles as the request code here.
            this@CheckTestPaperActivity.startActivityForResult<CheckQuestionActivity>(
                    checkedResultCode, "questionEntry" to questionEntry,
                    "answerSheets" to (answerSheets1 as Serializable),
                    "workathoners" to (workathoners as Serializable),
                    "homework" to homework,
                    "suite" to suite
            )
        }
        checkPreviewRecycleView.layoutManager = LinearLayoutManager(this)
        (checkPreviewRecycleView.adapter as CheckHomeworkRecycleAdapter).notifyDataSetChanged()
    }


    /**
     * Sets the homework id on the request and hands it to executeRequest. The result is one of the
     * two sources combined in loadData.
     */
    private fun fetchAnswerSheets() = AnswerSheetListRequest().let {
        it.prepare()
        it.homeworkId(homework.id)
        executeRequest(it)
    }

    private fun loadData() {
        // The BiFunction stores both results in fields, and its "OK" value is ignored. On success
        // the pages are built and shown. Errors go to handleError.
        e_2.a(fetchAnswerSheets(), fetchTestPaper(),
                        BiFunction<ArrayList<AnswerSheet>, TestPaper, Any> { answerSheets, testPaper ->
                            this.answerSheets = answerSheets
                            this.testPaper = testPaper
                            "OK"
                        }
                )
                .a(AndroidSchedulers.mainThread())
                .a(Action { swipeRefreshLayout.isRefreshing = false })
                .a(Consumer<Any> { buildPages(); showPages() }, Consumer<Throwable> { handleError(it) })
    }

    private fun fetchTestPaper(): e_2<TestPaper> {
        val request = TestPaperRequest()
        request.prepare()
        request.homework(homework)
        return executeRequest(request)
    }

    override fun onRefresh() {
        loadData()
    }
    @Suppress("UNCHECKED_CAST")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Drops every input whose questionInputId was checked. For example, with checked ids [7,
        // 9], a sheet with inputs 7 and 8 keeps only 8.
        if (resultCode == checkedResultCode) {
            val checkedInputIds = data?.getSerializableExtra("checkedQuestionInputIds") as ArrayList<Long>

            answerSheets.forEach { answerSheet ->
                val userInputs = answerSheet.userInputs

                answerSheet.userInputs =
                        userInputs.filter { !checkedInputIds.contains(it.questionInputId) } as MutableList<AnswerInput>
            }
        }else if(resultCode == uncheckedResultCode){
            val uncheckedQuestionMapping = data?.getSerializableExtra("uncheckedQuestionMapping") as MutableMap<Long, List<Long>>
            // If the extra is absent, the question id defaults to 0.
            val questionId = data.getLongExtra("questionId",0)

            // Sheets whose id is a key of the mapping keep their inputs. Every other sheet loses
            // all its inputs for questionId. With mapping {3: …} and questionId 5, sheet 3 keeps
            // its question-5 inputs and sheet 4 drops them.
            val copyAnswerSheets = answerSheets.filter { !uncheckedQuestionMapping.containsKey(it.id) }
            copyAnswerSheets.forEach { answerSheet ->
                val userInputs = answerSheet.userInputs
                answerSheet.userInputs =
                        userInputs.filter { it.questionId != questionId} as MutableList<AnswerInput>
            }
        }

        // Runs for any result code, including a cancelled return, and uses only the locally pruned
        // sheets.
        buildPages()
        if(pages.size == 0){
            setResult(HomeworkMainActivity.refreshResultCode, Intent())
            finish()
        }else {
            showPages()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // Always reports the refresh result code, even when nothing was checked.
        setResult(HomeworkMainActivity.refreshResultCode, Intent())
        super.onBackPressed()
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        // Both extras must be read before the first refresh, because the requests use homework.
        homework = intent.getSerializableExtra("homework") as Homework
        workathoners = intent.getSerializableExtra("workathoners") as ArrayList<Workathoner>

        setNavigationTitle("请批改主观题")
        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting the runnable shows the spinner and starts the first load from the layout's
        // message queue, not during initView itself.
        swipeRefreshLayout.post(Runnable {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        })
    }

}
