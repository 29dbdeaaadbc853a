/*
 * Resolves a textbook by series name and forwards to the matching study screen. It reads a series
 * name and a schoolbook id from the intent, then fetches three things in parallel while a loading
 * message shows: textbooks looked up by unit text, textbooks with their default includes, and the
 * schoolbook. The two textbook lists are joined, and the first textbook whose name equals the
 * series decides which of three activities starts, after which this one finishes. If no textbook
 * matches, an error message is shown instead.
 */
package com.ll100.leaf.ui.student_study

import android.os.Bundle
import com.ll100.bang_talk.R
import com.ll100.leaf.client.SchoolbookRequest
import com.ll100.leaf.client.TextbookQuery
import com.ll100.leaf.common.BaseActivity
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function3
import org.jetbrains.anko.intentFor
import view.layout.annotation.LayoutId

@LayoutId(R.layout.activity_study_unit_text_container)
class TextbookContainerDialog : BaseActivity() {
    private lateinit var textbook: Textbook
    private lateinit var schoolbook: Schoolbook
    var textbooks: List<Textbook> = ArrayList()
    /**
     * Assigned in initView before any fetch runs; every fetch method reads it with !!.
     */
    private var schoolbookId: Long? = 0

    override fun initView(bundle: Bundle?) {
        showLoading("正在跳转")
        val series = intent.getStringExtra("series")
        // Must run before the zip below, because each fetch builds its request from schoolbookId.
        schoolbookId = intent.getStringExtra("schoolbookId").toLong()

        // The combiner receives Any values, so it casts them back; a failure in any of the three
        // requests goes to handleError.
        Observable.zip(fetchUnitTextbooks(), fetchDefaultTextbooks(), fetchSchoolbook(), Function3<Any, Any, Any, Any> { unitTextbooks, defaultTextbooks, sch ->
            val textbooks = unitTextbooks as List<Textbook> + (defaultTextbooks as List<Textbook>)
            val schoolbook = sch as Schoolbook
            this.textbooks = textbooks
            this.schoolbook = schoolbook
            "OK"
        }).doFinally(Action {
            hideLoading()
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer {
            // Matches on exact name equality with the series extra.
            val t = textbooks.firstOrNull() {
                it.name == series
            }

            if (t != null) {
                textbook = t
                navigate()
            } else {
               showError("找不到对应教材")
            }
        }, Consumer { err ->
            handleError(err)
        })
    }

    private fun navigate() {
        val args = arrayOf(
                "schoolbook" to this@TextbookContainerDialog.schoolbook,
                "textbook" to this@TextbookContainerDialog.textbook
        )

        // The value "unit" opens the unit screen, "unit_text" opens the unit-text screen, and any
        // other value falls through to the courseware screen.
        if (textbook.lookupBy == "unit") {
            startActivity(intentFor<TextbookByUnitActivity>(*args))
        } else if (textbook.lookupBy == "unit_text") {
            startActivity(intentFor<TextbookByUnitTextActivity>(*args))
        } else {
            startActivity(intentFor<TextbookByCoursewareActivity>(*args))
        }

        // Finishing removes this screen, so going back from the started screen skips it.
        finish()
    }

    private fun fetchSchoolbook(): Observable<Schoolbook> {
        val request = SchoolbookRequest()
        request.prepare()
        request.schoolbookId(schoolbookId!!)
        return execute(request)
    }

    /**
     * Requests the textbooks with these included sections, without a lookup filter.
     */
    private fun fetchDefaultTextbooks(): Observable<ArrayList<Textbook>> {
        val request: TextbookQuery = TextbookQuery()
        request.setup()
        request.schoolbookId(schoolbookId!!)
        request.include("foundations", "unit_tests", "unit_readings",
                "extended_readings", "aside", "unit_texts")

        return execute(request)
    }

    /**
     * Limits the query to unit-text lookup and requests the "none" include.
     */
    private fun fetchUnitTextbooks(): Observable<ArrayList<Textbook>> {
        val request: TextbookQuery = TextbookQuery()
        request.setup()
        request.schoolbookId(schoolbookId!!)
        request.include("none")
        request.lookupBy(arrayOf("unit_text"))

        return execute(request)
    }
}
