/*
 * Edits three error-bag filters (time range, wrong-answer rate and question category) that arrive
 * and leave as intent extras. The values are read in onSessionReady. The time and rate are changed
 * through list dialogs, and the category through FilterCategoryActivity via onActivityResult. Only
 * the confirm menu action returns them, with RESULT_OK and the current values. Leaving any other
 * way sends nothing back. The schoolbook is never edited here and is only forwarded to the
 * category picker.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.metadata.Version
import viewbinding.bindView
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.model.Schoolbook
import org.jetbrains.anko.intentFor

@Version(value = R.layout.activity_teacher_filter)
class FilterMainActivity: AccountActivity() {

    val timeTextView: TextView by bindView(R.id.time_value)
    val timeLayout: RelativeLayout by bindView(R.id.time_layout)
    val wrongPercentTextView: TextView by bindView(R.id.wrong_percent_value)
    val wrongPercentLayout: RelativeLayout by bindView(R.id.wrong_percent_layout)
    val categoryTextView: TextView by bindView(R.id.category_value)
    val categoryLayout: RelativeLayout by bindView(R.id.category_layout)

    /**
     * Each pair holds the code stored in time and sent back, and the label shown for it. An
     * incoming time of "7" shows the second label. A code found in neither list leaves the text
     * empty.
     */
    val timeOptions = listOf(Pair("1", "昨天"), Pair("7", "一周内"), Pair("30", "一个月内"), Pair("90", "三个月内"), Pair("180", "六个月内"))
    val wrongPercentOptions = listOf(Pair("10", "10%以上"), Pair("20", "20%以上"), Pair("30", "30%以上"), Pair("40", "40%以上"), Pair("50", "50%以上"))
    /**
     * Null means no value was chosen. It stays null, and is returned as null, until a dialog row
     * is picked.
     */
    var time: String? = null
    var wrongPercent: String? = null
    lateinit var schoolbook: Schoolbook
    var category: QuestionCategory? = null
    companion object {
        private var categoryRequestCode = 103
    }

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        setToolbarTitle("筛选条件")

        time = intent.getStringExtra("time")
        wrongPercent = intent.getStringExtra("wrongPercent")
        // The safe cast turns a missing or non-category extra into null, which displays as all
        // categories. The schoolbook cast on the next line throws if that extra is absent.
        category = intent.getSerializableExtra("category") as? QuestionCategory
        schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook

        setMenuAction("确认") {
            val intent = android.content.Intent()
            intent.putExtra("time", time)
            intent.putExtra("wrongPercent", wrongPercent)
            intent.putExtra("category", category)

            setResult(android.app.Activity.RESULT_OK, intent)
            finish()
        }

        timeTextView.text = timeOptions.find { it.first == time }?.second
        wrongPercentTextView.text = wrongPercentOptions.find { it.first == wrongPercent }?.second
        categoryTextView.text = category?.name ?: "全部题型"

        categoryLayout.setOnClickListener {
            // The current category goes to the picker so it can check the matching row.
            startActivityForResult(intentFor<FilterCategoryActivity>("schoolbook" to schoolbook, "category" to category), categoryRequestCode)
        }

        timeLayout.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("请选择时间")
                .setItems(timeOptions.map { it.second }.toTypedArray()) { dialog, which ->
                    time = timeOptions[which].first
                    timeTextView.text = timeOptions[which].second
                }
                .show()
        }

        wrongPercentLayout.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("请选择错误率")
                .setItems(wrongPercentOptions.map { it.second }.toTypedArray()) { dialog, which ->
                    wrongPercent = wrongPercentOptions[which].first
                    wrongPercentTextView.text = wrongPercentOptions[which].second
                }
                .show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code is not checked. Any reply that carries data replaces the category, and a
        // reply without a category extra resets it to null, shown as all categories.
        if (requestCode == categoryRequestCode && data != null) {
            category = data.getSerializableExtra("category") as? QuestionCategory
            categoryTextView.text = category?.name ?: "全部题型"
        }
    }
}
