/*
 * Hosts the record detail panel: it inflates its own layout, looks up its child views on every
 * access, can show a correct answer, and keeps audio segments and an error callback. Each
 * child-view getter runs findViewById again on each read and throws if the view is missing from
 * the layout. `bindItems` must run before `items` or `onError` are read, because both are
 * lateinit. `onMeasure` caps the height using `maxHeight`, which is computed once at construction.
 */
package com.ll100.leaf.ui.student_errorbag

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.testable.QuestionProps
import com.ll100.leaf.ui.common.testable.TestableQuestionLayout
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.DimensionUtils

class RecordDetailView(context: Context?, attributeSet: AttributeSet?) : RelativeLayout(context, attributeSet) {

    lateinit var items: List<AudioSegment>
    var audioPlayer: AudioPlayer = AudioPlayer()
    lateinit var onError: (Throwable) -> Unit


    val detailLayout: RelativeLayout
        get() = findViewById(R.id.record_detail_open_layout)!!
    val contentLayout: ScrollView
        get() = findViewById(R.id.record_detail_content_view)!!
    val detailOpenText: TextView
        get() = findViewById(R.id.record_detail_open_text)!!
    val correctAnswerLayout: LinearLayout
                get() = findViewById(R.id.record_detail_correct_answer_layout)!!
    val removeButtton: ImageView
        get() = findViewById(R.id.record_detail_remove_button)!!
    val removeTextView: TextView
        get() = findViewById(R.id.record_detail_remove_text)!!

    // The view never grows taller than this fraction of the screen height.
    private var heightRatio = 0.6f
    private var maxHeight = -1f

    init {
        LayoutInflater.from(context).inflate(R.layout.view_record_detail, this)
        // The cap is fixed from the screen height at construction; for example, a 2000 px screen
        // gives 0.6 × 2000 = 1200 px. A null context throws here.
        maxHeight = heightRatio * (DimensionUtils.getScreenHeight(context!!)).toFloat()
    }

    fun showCorrectAnswer(props: QuestionProps) {
        correctAnswerLayout.visibility = View.VISIBLE
        // Clearing first means repeated calls replace the previous answer view instead of stacking
        // another one below it.
        correctAnswerLayout.removeAllViews()

        val questionView = TestableQuestionLayout(context)
        questionView.bindProps(props)
        correctAnswerLayout.addView(questionView)
    }

    fun bindItems(items: List<AudioSegment>, onError: (Throwable) -> Unit) {
        this.items = items
        this.onError = onError
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val mode = MeasureSpec.getMode(heightMeasureSpec)
        val currentHeight = MeasureSpec.getSize(heightMeasureSpec)
        var height = currentHeight
        // Only the size is clamped and the mode is kept. For example, an EXACTLY spec of 1500 with
        // a cap of 1200 is re-measured as EXACTLY 1200, while 900 passes through unchanged.
        if (height > maxHeight) {
            height = maxHeight.toInt()
        }
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, mode))
    }
}
