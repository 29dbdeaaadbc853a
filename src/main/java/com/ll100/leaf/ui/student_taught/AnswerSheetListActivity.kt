/*
 * Shows the answer sheets submitted for one test paper and returns the chosen one to the calling
 * screen. Once the session is ready, onSessionReady reads the paper and schoolbook from the intent
 * extras, requests the sheet heads for that paper and, on the main thread, builds the list adapter
 * with a selection callback. Choosing a row sets the result to the selected SubmissionResult and
 * closes the activity; a failed request shows an error instead.
 */
package com.ll100.leaf.ui.student_taught

import android.content.Intent
import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.SubmissionResult
import com.ll100.leaf.model.Paper as TestPaper
import com.ll100.leaf.request.AnswerSheetHeadListRequest
import viewbinding.bindView

@app.metadata.Version(R.layout.activity_answer_sheet_history)
class AnswerSheetListActivity : AccountActivity() {
    // View bound lazily through a property delegate
    val recycleView: RecyclerView by bindView(R.id.answer_sheet_history_recycle)

    lateinit var testPaper: TestPaper

    override fun onSessionReady(bundle: Bundle?) {
        super.onSessionReady(bundle)

        val intent = this.intent
        // Both extras must be present and of the cast type, otherwise this line or the casts below
        // throw.
        val extras = intent.extras!!
        this.testPaper = extras.getSerializable("testPaper") as TestPaper
        val schoolbook = extras.getSerializable("schoolbook") as Schoolbook
        setToolbarTitle(testPaper.name)

        val headListRequest = AnswerSheetHeadListRequest()
        headListRequest.setPath()
        headListRequest.setTestPaper(testPaper.id)
        request(headListRequest).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe({ answerSheetHeads ->
            val testPaper = testPaper
            // Selecting a row returns the SubmissionResult under "answerSheetHead", with
            // TestPaperActivity.resultAnswerSheetHead as the result code.
            val selectAnswerSheet: (SubmissionResult) -> Unit = { answerSheetHead ->
                val resultIntent = Intent()
                resultIntent.putExtra("answerSheetHead", answerSheetHead)
                setResult(TestPaperActivity.resultAnswerSheetHead, resultIntent)
                finish()
            }

            val adapter = AnswerSheetHistoryAdapter(answerSheetHeads, testPaper, this, selectAnswerSheet)
            this.recycleView.adapter = adapter
            recycleView.layoutManager = LinearLayoutManager(this)
        }, { error ->
            showError(error)
        })
    }
}
