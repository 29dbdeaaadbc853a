/*
 * Provides the header view for speakable study screens by inflating teacher_study_speakable_header
 * into itself. Its getters look up the child views by id on every access. Callers fill in book
 * info and a label for the exercise type. Once a record exists, they also show its formatted
 * accuracy. The record's spent time is kept in the state required by SpentTimeHolder, whose timing
 * behaviour comes from that interface.
 */
package com.ll100.leaf.ui.teacher_study

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.SpeakableRecord
import com.ll100.leaf.utils.ResultFormatter
import com.ll100.leaf.utils.SpentTimeHolder
import io.reactivex.disposables.Disposable

class StudySpeakableHeader : LinearLayout, SpentTimeHolder {
    /**
     * Both fields are SpentTimeHolder state; showResult writes spentTime from the record.
     */
    override var spentTimeInterval: Disposable? = null
    override var spentTime: Long? = null

    /**
     * Only the XML-inflation constructor exists, so the view must be created from a layout.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.teacher_study_speakable_header, this)
    }

    val resultLinearLayout: LinearLayout
        get() = findViewById<LinearLayout>(R.id.homework_speakable_result_layout)

    val resultValueTextView: TextView
        get() = findViewById<TextView>(R.id.study_speakable_result_value)

    val resultTagTextView: TextView
        get() = findViewById<TextView>(R.id.study_speakable_result_tag)

    val coursewareTextView: TextView
        get() = findViewById<TextView>(R.id.homework_speakable_courseware)

    val textbookTextView: TextView
        get() = findViewById<TextView>(R.id.homework_speakable_textbook)

    val seriesTextView: TextView
        get() = findViewById<TextView>(R.id.study_textable_series)

    val volumeTextView: TextView
        get() = findViewById<TextView>(R.id.study_schoolbook_volume)

    override fun startTiming() {
        super.startTiming()
    }

    override fun stopTiming() {
        super.stopTiming()
    }

    fun showResult(record: SpeakableRecord?, courseware: Courseware) {
        // A null record leaves the result row and spentTime as they were.
        if (record != null) {
            val schoolbookStandard = courseware.standard
            // formatResult returns a pair: first is the tag text, second the value that
            // formatValue renders against the same standard.
            val result = ResultFormatter.formatResult(record.accuracy, schoolbookStandard)
            resultTagTextView.text = result.first
            resultValueTextView.text = ResultFormatter.formatValue(schoolbookStandard, result.second)
            resultLinearLayout.visibility = View.VISIBLE

            spentTime = record.spentTime
            resultLinearLayout.visibility = View.VISIBLE
        }
    }

    fun showBookInfo(courseware: Courseware, schoolbook: Schoolbook) {
        coursewareTextView.text = courseware.name
        seriesTextView.text = schoolbook.series
        volumeTextView.text = schoolbook.volumeName
    }

    /**
     * Resetting changes neither spentTime nor spentTimeInterval.
     */
    override fun resetTiming() {

    }

    fun showTextbook(type: String) {
        textbookTextView.text = type
    }

    /**
     * Delegates to showResult with the same arguments.
     */
    fun showResultWithCourseware(record: SpeakableRecord?, courseware: Courseware) {
        showResult(record, courseware)
    }
}
