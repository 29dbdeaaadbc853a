/*
 * Provides the header view for test-paper study screens by inflating
 * teacher_study_test_paper_header into a PercentRelativeLayout. It shows the courseware name, the
 * schoolbook series and volume, and a type label. It also shows an answer sheet's accuracy
 * formatted against the paper's standard. Each getter looks its view up by id on every call. The
 * answer button is exposed for callers, and no listener is attached here.
 */
package com.ll100.leaf.ui.teacher_study

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.percentlayout.widget.PercentRelativeLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.utils.ResultFormatter

class StudyTestPaperHeader : PercentRelativeLayout {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.teacher_study_test_paper_header, this)
    }

    val coursewareTextView: TextView
        get() = findViewById<TextView>(R.id.study_text_courseware)

    /**
     * These ids match the ones StudySpeakableHeader uses for series and volume.
     */
    val seriesTextView: TextView
        get() = findViewById<TextView>(R.id.study_textable_series)

    val volumeTextView: TextView
        get() = findViewById<TextView>(R.id.study_schoolbook_volume)

    /**
     * This label reuses the id of the speakable header's textbook label.
     */
    val typeTextView: TextView
        get() = findViewById<TextView>(R.id.homework_speakable_textbook)

    val answerButton: Button
        get() = findViewById<Button>(R.id.teacher_study_answer_button)

    val resultLinearLayout: LinearLayout
        get() = findViewById<LinearLayout>(R.id.homework_test_paper_result_layout)

    val resultTagTextView: TextView
        get() = findViewById<TextView>(R.id.homework_test_paper_result_tag)

    val resultValueTextView: TextView
        get() = findViewById<TextView>(R.id.homework_test_paper_result_value)

    fun showCourseware(courseware: Courseware) {
        coursewareTextView.text = courseware.name
    }

    fun showSchoolbook(schoolbook: Schoolbook) {
        seriesTextView.text = schoolbook.series
        volumeTextView.text = schoolbook.volumeName
    }

    fun showResult(answerSheet: AnswerSheet, testPaper: TestPaper) {
        val standard = testPaper.standard
        // The accuracy is judged against the test paper's standard, not a courseware standard. The
        // tag comes from first and the value from second.
        val result = ResultFormatter.formatResult(answerSheet.accuracy, standard)
        resultTagTextView.text = result.first
        resultValueTextView.text = ResultFormatter.formatValue(standard, result.second)
        // Every call makes the result row visible, and nothing in this class hides it again.
        resultLinearLayout.visibility = View.VISIBLE
    }

    fun showType(type: String) {
        typeTextView.text = type
    }
}
