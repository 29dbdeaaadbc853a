/*
 * Binds one list row per test paper entry. Each row shows the question number, the question's type
 * text and how many unchecked answer sheets the mapping holds for that question's id. Tapping the
 * row passes its entry to the supplied callback. The question is looked up by id in the collector
 * each time a row is bound.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Context
import android.view.View
import android.widget.TextView
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.widget.InflatingListAdapter
import com.ll100.leaf.model.HomeworkRecord
import com.ll100.leaf.model.QuestionIdCollector
import com.ll100.leaf.model.TestPaperEntry

class HomeworkCheckDetailAdapter(testPaperEntries: List<TestPaperEntry>, private val uncheckedAnswerSheetsMapping: Map<Long, Set<HomeworkRecord>>,
                                 private val questionRepo: QuestionIdCollector,
                                 val clickQuestionItemAction: (TestPaperEntry) -> Unit
) : InflatingListAdapter<TestPaperEntry>(testPaperEntries) {
    init {
        setLayoutId(R.layout.homework_check_detail_item)
    }

    override fun bindView(context: Context, convertView: View, testPaperEntry: TestPaperEntry) {
        // An entry with no question id is looked up as -1, and the !! throws if the lookup gives
        // null.
        val question = questionRepo.idIndex.getLast(testPaperEntry.questionId ?: -1L)!!
        val titleTextView = convertView.findViewById<TextView>(R.id.homework_check_title)!!
        val studentAmountTextView = convertView.findViewById<TextView>(R.id.homework_check_student_amount)!!
        // Two spaces separate the number from the type text.
        val title = testPaperEntry.questionNo + ".  " + question.typeText
        titleTextView.text = title

        // Number of students whose answers to this question are still unchecked
        val answerSheets = uncheckedAnswerSheetsMapping[question.id]
        // A question id absent from the mapping shows 0.
        studentAmountTextView.text = (answerSheets?.size ?: 0).toString()

        convertView.setOnClickListener {
            clickQuestionItemAction.invoke(testPaperEntry)
        }
    }
}
