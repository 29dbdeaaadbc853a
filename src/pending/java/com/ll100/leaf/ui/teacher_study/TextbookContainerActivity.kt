/*
 * Shows one textbook on the teacher study screen: it settles which textbook, schoolbook and class
 * to use, fills the header and title, then places one of three content fragments. With a "series"
 * extra it first stores the schoolbook id, which all three fetch helpers read, zips the class
 * list, two textbook lists and the schoolbook into one result, and finds the textbook by name.
 * Without that extra all three objects arrive as serializable extras. The lateinit fields must all
 * be set before replaceContentFragment runs.
 */
package com.ll100.leaf.ui.teacher_study

import android.os.Bundle
import binder.bindView
import com.ll100.core.annotation.ActivityLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.client.SchoolbookRequest
import com.ll100.leaf.client.TextbookRequest
import com.ll100.leaf.model.Clazz
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.BaseActivity
import com.ll100.leaf.ui.student_study.StudyTextBookHeader
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function4

@ActivityLayout(R.layout.activity_study_unit_text_container)
class TextbookContainerActivity : BaseActivity() {

    private lateinit var textbook: Textbook
    private lateinit var schoolbook: Schoolbook
    private lateinit var clazz: Clazz
    val textbookHeaderView: StudyTextBookHeader by bindView(R.id.study_textbook_header)

    /**
     * Only the series path sets this; the fetch helpers unwrap it with !!, so they rely on that
     * assignment.
     */
    private var schoolbookId: Long? = 0L
    var textbooks: List<Textbook> = ArrayList()


    override fun initActivity(savedInstanceState: Bundle?) {

        val name = intent.getStringExtra("series")
        // Opened by series name: load clazz, textbooks and schoolbook; otherwise they come with the intent
        name?.let {
            // This must come before the zip call, because the fetch helpers are called while its
            // arguments are built and read the id right then.
            schoolbookId = intent.getStringExtra("schoolbookId").toLong()
            Observable.zip(
                accountManager().currentAccount().fetchClazzes(),
                fetchUnitTextbooks(),
                fetchDefaultTextbooks(),
                fetchSchoolbook(),
                Function4<List<Clazz>, List<Textbook>, List<Textbook>, Schoolbook, String> { clazzes, unitTextbooks, defaultTextbooks, schoolbook ->

                    val _clazz = clazzes.find { it.id == intent.getStringExtra("clazzId").toLong() }
                    // On a miss this shows the error. The zip then returns an empty string, and
                    // the success callback stops there.
                    if (_clazz == null) showError("找不到对应班级") else this@TextbookContainerActivity.clazz = _clazz
                    // Unit-text textbooks come first, so if both lists hold the same name, the
                    // lookup by name picks the unit-text one.
                    textbooks = unitTextbooks + defaultTextbooks
                    this@TextbookContainerActivity.schoolbook = schoolbook
                    if (_clazz == null) "" else "OK"
                }
            ).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    if (result != "OK") return@subscribe
                    // The series name must equal a textbook name exactly; the first match in the
                    // combined list wins.
                    val theTextbook = textbooks.find { it.name == name }
                    if (theTextbook != null) {
                        textbook = theTextbook
                        replaceContentFragment()
                    } else {
                        showError("找不到对应教材")
                    }
                }, {
                    handleError(it)
                })
        } ?: run {
            textbook = intent.getSerializableExtra("textbook") as Textbook
            schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook
            clazz = intent.getSerializableExtra("clazz") as Clazz
            replaceContentFragment()
        }
    }

    private fun replaceContentFragment() {
        textbookHeaderView.setView(textbook)
        updateTitle(textbook.name)
        // lookupBy picks the fragment: "unit" gives UnitMainFragment, "unit_text" gives
        // TextMainFragment, and any other value, null included, gives MainFragment.
        if (textbook.lookupBy == "unit") {
            fragmentManager.beginTransaction()
                .replace(R.id.student_container_user_id, UnitMainFragment.newInstance(schoolbook, textbook, this, clazz))
        } else if (textbook.lookupBy == "unit_text") {
            fragmentManager.beginTransaction()
                .replace(R.id.student_container_user_id,
                    TextMainFragment.newInstance(schoolbook, textbook, this, clazz))
        } else {
            // MainFragment takes clazz before the activity, unlike the other two; the
            // if-expression yields whichever transaction was built, and the single commit after it
            // applies to that one.
            fragmentManager.beginTransaction()
                .replace(
                    R.id.student_container_user_id,
                    MainFragment.newInstance(schoolbook, textbook, clazz, this)
                )
        }.commitAllowingStateLoss()
    }


    private fun fetchUnitTextbooks() : Observable<ArrayList<Textbook>> {
        val request = TextbookRequest()
        val params = request.requestParams()
        // Asks for the schoolbook's textbooks in "unit_text" mode, with the klass filter set to
        // "none".
        params.byId(schoolbookId!!).withKlass("none").MODE("unit_text")
        return sendRequest(request)
    }

    private fun fetchDefaultTextbooks() : Observable<ArrayList<Textbook>> {
        val request = TextbookRequest()
        val params = request.requestParams()
        // The second list is limited to these six klass values for the same schoolbook.
        params.byId(schoolbookId!!).withKlass("foundations", "unit_tests", "unit_readings", "extended_readings", "aside", "unit_texts")
        return sendRequest(request)
    }

    private fun fetchSchoolbook() : Observable<Schoolbook> {
        val request = SchoolbookRequest()
        val params = request.requestParams()
        // Fetches the schoolbook record for the same id, which the zip stores on the activity.
        params.byId(schoolbookId!!)
        return sendRequest(request)
    }

}
