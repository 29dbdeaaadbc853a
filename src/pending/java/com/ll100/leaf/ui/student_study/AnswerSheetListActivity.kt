/*
 * Lists the answer sheets for one test paper and schoolbook and returns the one the user picks to
 * the calling screen. initActivity reads both objects from the intent, requests matching sheets,
 * and on the main thread installs an adapter whose click callback sends the pick back as the
 * activity result and finishes. Request errors show as a short toast.
 */
package com.ll100.leaf.ui.student_study

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import bind.ViewFinder
import com.ll100.bang_talk.R
import com.ll100.leaf.client.AnswerSheetClient
import com.ll100.leaf.common.BaseActivity
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.TestPaper
import common.kit.annotation.LayoutId
import io.reactivex.android.schedulers.AndroidSchedulers

@LayoutId(R.layout.activity_answer_sheet_history)
class AnswerSheetListActivity : BaseActivity() {
    val recycleView: RecyclerView by ViewFinder.bindView(this, R.id.answer_sheet_history_recycle)

    lateinit var testPaper: TestPaper
    lateinit var schoolbook: Schoolbook

    override fun initActivity(savedInstanceState: Bundle?) {
        super.initActivity(savedInstanceState)

        // Both extras are required: a missing extras bundle throws at the !! and a value of
        // another type fails the cast.
        this.testPaper = intent.extras!!.getSerializable("testPaper") as TestPaper
        this.schoolbook = intent.extras!!.getSerializable("schoolbook") as Schoolbook
        setNavigationTitle(testPaper.name)
        val client = AnswerSheetClient().apply {
            reset()
            filterBySchoolbook(schoolbook)
            filterByTestPaper(testPaper)
        }
        executeRequest(client)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    recycleView.adapter = AnswerSheetListAdapter(it, testPaper, this) { answerSheet ->
                        // Return the chosen answer sheet to the caller
                        val data = Intent()
                        data.putExtra("answerSheet", answerSheet)
                        // The caller reads the pick by this result code and the "answerSheet"
                        // extra key.
                        setResult(TestPaperActivity.answerSheetResultCode(), data)
                        finish()
                    }
                    // This is set only on success, so after a failed request the list gets no
                    // adapter or layout manager.
                    recycleView.layoutManager = LinearLayoutManager(this)
                }, { error ->
                    Toast.makeText(this, error.message ?: error.toString(), Toast.LENGTH_SHORT).show()
                })
    }
}
