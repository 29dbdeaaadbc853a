/*
 * Acts as a short-lived router that sends the user to the right study screen. From the launching
 * intent's schoolbookId and series it loads the schoolbook and its textbooks, finds the textbook
 * named by series, and opens the study screen matching that textbook's lookupBy, then closes
 * itself. The three requests run in parallel through zip, and the progress dialog is dismissed
 * whether they succeed or fail. If no textbook name matches, it stays open and shows a message.
 */
package com.ll100.leaf.ui.student_taught

import android.os.Bundle
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.SchoolbookRequest
import com.ll100.leaf.request.TextbookRequest
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model2.Textbook3
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function3
import org.jetbrains.anko.startActivity

@app.metadata.Version(R.layout.activity_study_unit_text_container)
class TextbookContainerDialog : AccountActivity() {

    private lateinit var textbook: Textbook
    private lateinit var schoolbook: Textbook3

    var textbooks: List<Textbook> = ArrayList()
    /**
     * Replaced in onSessionReady before any request is built; the loaders assert that it is
     * non-null.
     */
    var schoolbookId: Long? = 0

    private fun redirectToTextbook() {
        val pairs = arrayOf(
            "schoolbook" to schoolbook.toV3(),
            "textbook" to textbook
        )
        // lookupBy picks the screen. The values unit, unit_text and grouping each have their own
        // activity, and any other value falls through to the courseware list.
        if (textbook.lookupBy == "unit") {
            startActivity<TextbookByUnitActivity>(*pairs)
        } else if (textbook.lookupBy == "unit_text") {
            startActivity<TextbookByUnitTextActivity>(*pairs)
        } else if (textbook.lookupBy == "grouping") {
            startActivity<TextbookByGroupingActivity>(*pairs)
        } else {
            startActivity<TextbookByCoursewareActivity>(*pairs)
        }
        // Finishing removes this screen from the back stack, so pressing back from the study
        // screen skips it.
        finish()
    }

    private fun loadSchoolbook(): Observable<Textbook3> {
        return request(SchoolbookRequest().apply {
            setPath()
            withSchoolbookId(this@TextbookContainerDialog.schoolbookId!!)
        })
    }

    private fun loadUnitTextbooks(): Observable<ArrayList<Textbook>> {
        return request(TextbookRequest().apply {
            setTextbooksPath()
            setSchoolbookId(this@TextbookContainerDialog.schoolbookId!!)
        })
    }

    private fun loadUnitTextTextbooks(): Observable<ArrayList<Textbook>> {
        return request(TextbookRequest().apply {
            setTextbooksPath()
            setSchoolbookId(this@TextbookContainerDialog.schoolbookId!!)
        })
    }

    override fun onSessionReady(savedInstanceState: Bundle?) {
        showProgressDialog("正在跳转")

        val series = intent.getStringExtra("series")
        // Throws if the extra is missing or not numeric. It must be set here because the loaders
        // called in the zip arguments below read it.
        schoolbookId = intent.getStringExtra("schoolbookId")!!.toLong()


        Observable.zip(loadUnitTextTextbooks(), loadUnitTextbooks(), loadSchoolbook(),
            Function3 { unitTextbooks: List<Textbook>, defaultTextbooks: List<Textbook>, schoolbook: Textbook3 ->
                textbooks = unitTextbooks + defaultTextbooks
                this@TextbookContainerDialog.schoolbook = schoolbook

                "OK"
            }
        )
            .doFinally { dismissDialog() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Takes the first textbook whose name exactly equals series; textbook is assigned
                // only on a match, before redirectToTextbook reads it.
                val targetTextbook = textbooks.find { it.name == series }

                if (targetTextbook != null) {
                    textbook = targetTextbook
                    redirectToTextbook()
                } else {
                    showMessage("找不到对应教材")
                }
            }, {
                showError(it)
            })
    }
}
