/*
 * Lets a teacher grade one question across students' answer sheets, with one pager page per sheet,
 * and then submit the collected inputs. setupActivity reads the intent extras, then setupViewPager
 * installs the adapter and calls showPage for each selected page. showPage rebuilds the
 * pending-input list and rewires the prev/next buttons. On the last page the button calls
 * submitCheck. A response with errors goes to handleCheckErrors, which drops succeeded inputs from
 * answerInputs, narrows answerSheets to the sheets that still fail and reloads the pager. Back
 * returns each remaining sheet's pending inputs to the caller.
 */
package com.ll100.leaf.ui.teacher_homework

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import c.k.a.a_2
import com.ll100.bang_talk.R
import com.ll100.leaf.client.HomeworkCheckRequest
import com.ll100.leaf.common.BaseActivity
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.CheckResponse
import com.ll100.leaf.model.Homework
import com.ll100.leaf.model.InputStatus
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionSuite
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.ui.common.widget.ScrollControlViewPager
import com.ll100.leaf.v3.model.Workathoner

@a_2(R.layout.activity_homework_check)
class CheckQuestionActivity : BaseActivity() {
    val viewPager by lazy {
        findViewById<ScrollControlViewPager>(R.id.homework_check_viewpager)
    }
    val totalNumTextView by lazy {
        findViewById<TextView>(R.id.homework_check_student_num)
    }
    val currentNumTextView by lazy {
        findViewById<TextView>(R.id.homework_check_student_current)
    }
    val nextButton by lazy {
        findViewById<Button>(R.id.homework_check_next_button)
    }
    val prevButton by lazy {
        findViewById<Button>(R.id.homework_check_prev_button)
    }
    val recyclerView: RecyclerView by lazy {
        findViewById<RecyclerView>(R.id.check_list_view)
    }
    lateinit var homework: Homework
    lateinit var questionEntry: TestPaperEntry
    lateinit var question: Question
    /**
     * Pager positions index this list, and handleCheckErrors replaces it with only the sheets that
     * still have failed inputs.
     */
    var answerSheets: List<AnswerSheet> = ArrayList()
    var suite: QuestionSuite? = null
    /**
     * Matched to sheets by student id to name each page; a sheet with no matching entry makes
     * getItem throw at the !! on workathoner.
     */
    var workathoners: List<Workathoner> = ArrayList()
    /**
     * Every page's InputListAdapter gets this same map, submitCheck sends its values, and
     * handleCheckErrors removes the entries whose check came back 2xx.
     */
    private var answerInputs: MutableMap<Long, AnswerInput> = hashMapOf()

    override fun setupActivity(savedInstanceState: Bundle?) {
        super.setupActivity(savedInstanceState)
        questionEntry = intent.getSerializableExtra("questionEntry") as TestPaperEntry
        answerSheets = intent.getSerializableExtra("answerSheets") as List<AnswerSheet>
        workathoners = intent.getSerializableExtra("workathoners") as List<Workathoner>
        // The nullable cast lets a missing suite stay null, and it is passed on as null to each
        // page fragment.
        suite = intent.getSerializableExtra("suite") as QuestionSuite?
        homework = intent.getSerializableExtra("homework") as Homework
        // Throws if the entry has no question; its id selects the inputs shown on each page and
        // goes back to the caller on back press.
        question = questionEntry.question!!
        updateTitle(question.typeText)
        setupViewPager()
    }

    private fun setupViewPager() {
        viewPager.adapter = QuestionPagerAdapter(supportFragmentManager)
        viewPager.adapter?.notifyDataSetChanged()
        viewPager.a(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                showPage(position)
            }
        })
        // The page-change listener only reacts to later selections, so the first page is filled
        // here; an empty answerSheets makes this index throw.
        showPage(0)
    }

    /**
     * Builds one CheckAnswerSheetFragment per answer sheet, labelled with the matching
     * workathoner's student name.
     */
    inner class QuestionPagerAdapter(fm: FragmentManager) : androidx.fragment.app.o(fm) {
        override fun getItem(position: Int): Fragment {
            val answerSheet = answerSheets[position]
            val workathoner = workathoners.find { it.student.id == answerSheet.studentId }
            return CheckAnswerSheetFragment.newInstance(questionEntry, answerSheet, workathoner!!.student.name, suite)
        }

        override fun getCount(): Int {
            return answerSheets.size
        }

        // Pages are keyed by sheet, so a filtered list gets fragments for the sheets it now holds.
        override fun getItemId(position: Int): Long {
            return answerSheets[position].id
        }

        /**
         * POSITION_NONE for every object makes notifyDataSetChanged discard and rebuild all pages,
         * which handleCheckErrors relies on after it shrinks answerSheets.
         */
        override fun getItemPosition(obj: Any): Int {
            return PagerAdapter.POSITION_NONE
        }
    }

    private fun showPage(position: Int) {
        val answerSheet = answerSheets[position]
        currentNumTextView.text = (position + 1).toString()
        totalNumTextView.text = answerSheets.size.toString()
        val inputs = answerSheet.userInputs
        // Keeps only the pending inputs of this question. For example, with inputs for questions 5
        // and 7 and question.id 5, only question 5's pending inputs remain; if there is no match
        // the list is empty.
        val questionInputs =
                inputs.filter { it.status == InputStatus.pending }.groupBy { it.questionId }[question.id] ?: listOf()
        val groupedInputs = questionInputs.sortedWith(QuestionInputComparator())

        // Each page gets a new adapter but the same answerInputs map, so entries from earlier
        // pages stay in it until submit.
        recyclerView.adapter = InputListAdapter(groupedInputs, questionEntry, answerInputs)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // showPage runs on every page change, so without this guard a new divider would stack on
        // each visit.
        if (recyclerView.itemDecorationCount == 0) {
            recyclerView.addItemDecoration(ListDividerDecoration(this, LinearLayoutManager.VERTICAL))
        }
        if (position == 0) {
            prevButton.visibility = View.GONE
        } else {
            prevButton.visibility = View.VISIBLE
        }
        // Reassigned on every page; on page 0 the button is hidden, so it never steps below zero.
        prevButton.setOnClickListener {
            viewPager.currentItem--
        }
        // With 3 sheets, positions 0 and 1 show the next label and advance, and position 2 submits
        // instead.
        if (position < viewPager.adapter!!.count - 1) {
            nextButton.text = "下一个"
            nextButton.setOnClickListener {
                viewPager.currentItem++
            }
        } else {
            nextButton.text = "完成批改"
            nextButton.setOnClickListener {
                submitCheck()
            }
        }
    }

    private fun submitCheck() {
        // Only inputs held in answerInputs are sent, not every pending input on the sheets.
        val inputs = answerInputs.values
        showProgressDialog("正在提交批改")
        val request = HomeworkCheckRequest()
        request.prepare()
        request.homework(homework)
        request.question(question)
        request.inputs(inputs)
        executeRequest(request).a(d.a.n.c.a_2.a())
                .a(d.a.p.d_2<CheckResponse> {
                    hideProgressDialog()
                    // Any failed item sends the flow to the retry path instead of closing the
                    // screen.
                    if (it.errorsCount > 0) {
                        handleCheckErrors(it)
                    } else {
                        showResultDialog(it)
                    }
                }, d.a.p.d_2<Throwable> {
                    handleError(it)
                })
    }

    private fun showResultDialog(it: CheckResponse) {
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setCancelable(false)
        dialogBuilder.setTitle("完成批改")
        dialogBuilder.setMessage("您批改成功 ${it.successCount}, 失败 ${it.errorsCount}")
        dialogBuilder.setPositiveButton("确定") { dialog, which ->
            val i = Intent()
            // Hands every result item's questionInputId back to the caller under the checked
            // result code, then closes.
            i.putIntegerArrayListExtra("checkedQuestionInputIds", ArrayList(it.result.map { it.data!!.questionInputId }))
            setResult(CheckTestPaperActivity.checkedResultCode(), i)
            finish()
        }
        showAlertDialog(dialogBuilder)
    }

    private fun handleCheckErrors(response: CheckResponse) {
        val errorsMap: MutableMap<Long, MutableMap<String, List<String>>> = hashMapOf()
        response.result.forEach { item ->
            if (item.status in 200..299) {
                answerInputs.remove(item.id)
            } else {
                errorsMap[item.id] = item.errors!!
            }
        }
        // Keep only the answer sheets that still have failed inputs
        answerSheets = answerSheets.filter { answerSheet ->
            answerSheet.userInputs.any { errorsMap.containsKey(it.id) }
        }
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setCancelable(false)
        dialogBuilder.setTitle("请重新批改")
        dialogBuilder.setMessage("您批改成功 ${response.successCount}, 失败 ${response.errorsCount}")
        dialogBuilder.setPositiveButton("确定") { _, _ ->
            viewPager.adapter?.notifyDataSetChanged()
            viewPager.currentItem = 0
        }
        showAlertDialog(dialogBuilder)
    }

    override fun onBackPressed() {
        // Maps each remaining sheet id to the questionInputIds of all its pending inputs, across
        // every question and not just this one, and returns that with the question id under the
        // unchecked result code.
        val uncheck = hashMapOf<Long, List<Int>>()
        answerSheets.forEach {
            uncheck[it.id] = it.userInputs.filter { it.status == InputStatus.pending }.map {
                it.questionInputId
            }
        }
        val intent = Intent()
        intent.putExtra("uncheckedQuestionMapping", uncheck)
        intent.putExtra("questionId", question.id)
        setResult(CheckTestPaperActivity.uncheckedResultCode(), intent)
        super.onBackPressed()
    }
}
