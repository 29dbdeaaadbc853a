/*
 * Grades one question across many students' answer sheets, with one pager page per sheet.
 * onSessionReady reads the entry, sheets, students, paper bundle and homework from the intent,
 * builds the repos, resolves the question and then builds the pager. Each page selection refills
 * the RecyclerView with that sheet's pending inputs for the question. Every item adapter shares
 * one checkedAnswerInputs map, and the last page's button submits that map. A partly failed submit
 * narrows the sheets to those still holding failed inputs and restarts the pager, while a full
 * success or a back press hands a result intent to the caller.
 */
package com.ll100.leaf.ui.teacher_workout

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.ui.common.widget.ScrollControlViewPager
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.HomeworkRecord as AnswerSheet
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.Courseware as Homework
import com.ll100.leaf.model.ImportResult
import com.ll100.leaf.model.QuestionDetailIndex as Interpretation
import com.ll100.leaf.model.MediaLoader
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionIdCollector
import com.ll100.leaf.model.QuestionSuite
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.model.PaperBundle as TestPaperInfo
import com.ll100.leaf.model.StudentHolder as Workathoner
import com.ll100.leaf.request.AnswerCheckRequest
import app.metadata.Version
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import viewbinding.bindView
import org.greenrobot.eventbus.EventBus
import kotlin.comparisons.compareValues

@Version(R.layout.activity_homework_check)
class CheckQuestionActivity : AccountActivity() {

    /**
     * Nullable because the intent may not carry it; it is passed unchanged to every page fragment.
     */
    var suite: QuestionSuite? = null

    /**
     * Shared by every HomeworkCheckItemAdapter made in showQuestion, so marks survive page
     * changes; submitCheck sends all its values, and showRetryDialog removes the entries whose
     * result succeeded.
     */
    private var checkedAnswerInputs: MutableMap<Long, AnswerInput> = HashMap()
    /**
     * One pager page per sheet; showRetryDialog replaces it with a filtered list, so its size and
     * order can change after a submit.
     */
    var answerSheets: List<AnswerSheet> = mutableListOf()

    var workathoners: List<Workathoner> = mutableListOf()

    lateinit var questionEntry: TestPaperEntry
    lateinit var homework: Homework
    lateinit var question: Question

    val viewPager: ScrollControlViewPager by bindView(R.id.homework_check_viewpager)
    val totalNumTextView: TextView by bindView(R.id.homework_check_student_num)
    val currentNumTextView: TextView by bindView(R.id.homework_check_student_current)
    val nextButton: Button by bindView(R.id.homework_check_next_button)
    val prevButton: Button by bindView(R.id.homework_check_prev_button)
    val recyclerView: RecyclerView by bindView(R.id.check_list_view)


    lateinit var questionRepo: QuestionIdCollector
    lateinit var suiteRepo: MediaLoader
    lateinit var testPaperInfo: TestPaperInfo

    lateinit var interpretation: Interpretation

    /**
     * The first page is shown by a direct call because setting the adapter selects page 0 without
     * firing onPageSelected.
     */
    private fun setupPager() {
        viewPager.adapter = QuestionPagerAdapter(supportFragmentManager)
        viewPager.adapter?.notifyDataSetChanged()
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {

            override fun onPageSelected(position: Int) {
                showQuestion(position)
            }
        })
        showQuestion(0)
    }

    /**
     * Expects index to be a valid position in answerSheets, so at least one sheet must exist
     * before setupPager runs.
     */
    private fun showQuestion(index: Int) {
        val record = answerSheets[index]
        currentNumTextView.text = (index + 1).toString()
        totalNumTextView.text = answerSheets.size.toString()


        // 根据特定的questionId来对AnswerInputs进行分组, 随后取当前的问题的AnswerInput
        val inputList = record.answerInputs
                .filter { it.state == AnswerState.pending }
                .groupBy({ it.questionId }, { it })[question.id] ?: emptyList()

        // Sorting by questionInputId keeps row order stable, so ids 7, 3, 5 show as 3, 5, 7.
        var inputs = inputList.sortedWith(QuestionInputComparator())

        // A new adapter is made on each page change, but it is handed the same checkedAnswerInputs
        // map, so marks made earlier stay in it.
        val checkAdapter = HomeworkCheckItemAdapter(
                inputs,
                questionEntry,
                checkedAnswerInputs,
                questionRepo, suiteRepo)

        recyclerView.adapter = checkAdapter
        recyclerView.layoutManager = LinearLayoutManager(this)
        val decoration = SkipLastDividerDecoration(this, 1)
        recyclerView.addItemDecoration(decoration)

        // On the first page there is nothing to go back to, so the previous button is hidden.
        prevButton.visibility = if (index == 0) View.GONE else View.VISIBLE
        prevButton.setOnClickListener {
            viewPager.currentItem = viewPager.currentItem - 1
        }
        // The count equals answerSheets.size; with 3 sheets, pages 0 and 1 get "下一个" and page 2
        // gets "完成批改".
        val count = viewPager.adapter!!.count

        if (index < count - 1) {
            nextButton.text = "下一个"
            nextButton.setOnClickListener { viewPager.currentItem = viewPager.currentItem + 1 }
        } else {
            nextButton.text = "完成批改"
            nextButton.setOnClickListener { submitCheck() }
        }
    }


    /**
     * Sends every checked input from all pages in one request, not only the current page's inputs.
     * Any errorsCount above zero leads to the retry path, zero to the finish path, and a failed
     * request goes to showError.
     */
    private fun submitCheck() {
        val checked = checkedAnswerInputs.values
        showProgressDialog("正在提交批改")
        val answerCheck = AnswerCheckRequest().apply {
            setEndpoint()
            setHomeworkId(homework.id)
            setQuestionId(question.id)
            setUncheckedAnswerInputs(checked)
        }
        request(answerCheck)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<ImportResult> { response ->
                    dismissDialog()
                    if (response.errorsCount > 0) {
                        showRetryDialog(response)
                    } else {
                        showFinishDialog(response)
                    }
                }, Consumer<Throwable> { e ->
                    showError(e)
                })
    }

    /**
     * Inputs with a 2xx result leave checkedAnswerInputs, so a later submit resends only the
     * failures. Sheets are kept only if one of their inputs failed: with sheet A holding inputs 1
     * and 2 and sheet B holding input 3, if 1 succeeds and 3 fails then only B remains.
     */
    private fun showRetryDialog(response: ImportResult) {
        var errorMaps = hashMapOf<Long?, Map<String, List<String>>>()
        response.result.forEach { result ->
            if (result.status in 200..299) {
                checkedAnswerInputs.remove(result.id)
            } else {
                errorMaps[result.id] = result.errors!!
            }
        }
        answerSheets = answerSheets.filter { record ->
            record.answerInputs.any { errorMaps.containsKey(it.id) }
        }

        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        builder.setTitle("请重新批改")
        builder.setMessage("您批改成功 ${response.successCount}, 失败 ${response.errorsCount}")
        builder.setPositiveButton("确定", object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, which: Int) {
                //刷新数据
                viewPager.adapter?.notifyDataSetChanged()
                // Because getItemPosition returns POSITION_NONE, the refresh rebuilds every page
                // from the narrowed list before jumping back to its start.
                viewPager.currentItem = 0
            }
        })
        showBuilderDialog(builder)
    }

    /**
     * Posts a TeacherWorkoutPlaceholder on the default EventBus as soon as the dialog opens.
     * Confirming returns each result's questionInputId under checkedRequestCode and closes the
     * screen; every result must carry data.
     */
    private fun showFinishDialog(result: ImportResult) {
        EventBus.getDefault().post(TeacherWorkoutPlaceholder())
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        builder.setTitle("完成批改")
        builder.setMessage("您批改成功 ${result.successCount}, 失败 ${result.errorsCount}")
        builder.setPositiveButton("确定", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                val intent = Intent()
                val ids = ArrayList(result.result.map { it.data!!.questionInputId })
                intent.putExtra("checkedQuestionInputIds", ids)
                setResult(CheckTestPaperActivity.checkedRequestCode(), intent)
                finish()
            }
        })
        showBuilderDialog(builder)
    }

    /**
     * Order matters here: testPaperInfo must be read before the repos are built, and question must
     * be resolved before setupPager, because showQuestion filters inputs by question.id.
     * questionEntry.questionId must be non-null.
     */
    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        questionEntry = intent.getSerializableExtra("questionEntry") as TestPaperEntry
        answerSheets = intent.getSerializableExtra("answerSheets") as List<AnswerSheet>
        workathoners = intent.getSerializableExtra("workathoners") as List<Workathoner>
        testPaperInfo = intent.getSerializableExtra("testPaperInfo") as TestPaperInfo
        interpretation = intent.getSerializableExtra("interpretation") as Interpretation
        suite = intent.getSerializableExtra("suite") as QuestionSuite?

        homework = intent.getSerializableExtra("homework") as Homework
        questionRepo = testPaperInfo.buildQuestionRepo()
        suiteRepo = testPaperInfo.buildSuiteRepo()

        question = questionRepo.idIndex.getLast(questionEntry.questionId!!)!!
        setToolbarTitle(question.typeText)
        setupPager()
    }

    /**
     * Reports each current sheet's id with its still-pending questionInputIds, plus the question
     * id, under uncheckedRequestCode. After a retry, only the narrowed sheet list is reported.
     */
    override fun onBackPressed() {
        val uncheckQuestionInputs = hashMapOf<Long?, List<Long>>()
        answerSheets?.forEach { answerSheet ->
            val questionInputList = answerSheet.answerInputs
                    .filter { it.state == AnswerState.pending }
                    .map { it.questionInputId }
            uncheckQuestionInputs[answerSheet.id] = questionInputList
        }
        val uncheckQuestionIntent = Intent()
        uncheckQuestionIntent.putExtra("uncheckedQuestionMapping", uncheckQuestionInputs)
        uncheckQuestionIntent.putExtra("questionId", question.id)
        setResult(CheckTestPaperActivity.uncheckedRequestCode(), uncheckQuestionIntent)
        super.onBackPressed()
    }

    /**
     * Reads answerSheets on every call, so pages follow the list after it is replaced.
     */
    inner class QuestionPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            // Each sheet needs a workathoner whose student id matches its studentId, because that
            // student's name is passed to the fragment.
            val answerSheet = answerSheets[position]
            val workathoner = workathoners.find { it.student.id == answerSheet.studentId }
            return TeacherHomeworkCheckFragment.newInstance(
                    questionEntry, answerSheet, workathoner!!.student.name, suite,
                    testPaperInfo, interpretation)
        }

        override fun getCount(): Int {
            return answerSheets.size
        }

        // Pages are keyed by sheet so a filtered list gets fragments for the sheets it now holds.
        override fun getItemId(position: Int): Long {
            // A sheet without an id falls back to its position as the page key.
            return answerSheets[position].id ?: position.toLong()
        }

        override fun getItemPosition(`object`: Any): Int {
            // Reporting every page as gone makes notifyDataSetChanged drop and recreate all
            // fragments, which the filtered list in showRetryDialog relies on.
            return PagerAdapter.POSITION_NONE
        }
    }

    /**
     * compareValues places a null questionInputId before any non-null one, so inputs without an id
     * sort first.
     */
    class QuestionInputComparator : Comparator<AnswerInput> {
        override fun compare(o1: AnswerInput, o2: AnswerInput): Int {
            return compareValues(o1.questionInputId, o2.questionInputId)
        }

    }
}
