/*
 * Opens a textbook screen for a student, either from a textbook and schoolbook passed in the
 * intent or by loading a schoolbook's textbooks and picking one by series name. Both paths end in
 * showTextbook, which fills the header and title and places one of three fragments in the
 * container according to the textbook's lookupBy value. That fragment is kept in a field so that
 * onActivityResult can pass it an answer sheet returned from a test paper and have it reload.
 */
package com.ll100.leaf.ui.student_study

import android.content.Intent
import android.os.Bundle
import bindings.bind
import com.ll100.bang_talk.R
import com.ll100.base.annotation.ActivityLayout
import com.ll100.leaf.client.SchoolbookRequest
import com.ll100.leaf.client.TextbookRequest
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.BaseActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.e_2
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function3

@ActivityLayout(R.layout.activity_study_unit_text_container)
class TextbookByUnitContainerActivity : BaseActivity() {

    val textbookHeaderView: StudyTextBookHeader by bind(R.id.study_textbook_header)

    private lateinit var textbook: Textbook
    private lateinit var schoolbook: Schoolbook
    /**
     * Holds the fragment last chosen by showTextbook; onActivityResult casts it back to its
     * concrete type.
     */
    lateinit var fragment: TextbookFragment
    var textbooks: List<Textbook> = ArrayList()
    /**
     * Set from the "schoolbookId" string extra before any request is built; every request method
     * unwraps it with !!.
     */
    private var schoolbookId: Long? = 0

    override fun initialize(savedInstanceState: Bundle?) {
        // With a series name, the textbook is looked up among the schoolbook's loaded textbooks
        intent.getStringExtra("series")?.let { series ->
            schoolbookId = intent.getStringExtra("schoolbookId")!!.toLong()
            // The Function3 combiner stores the joined textbook list and the schoolbook and
            // returns a fixed "OK" string that the success consumer ignores.
            e_2.a(requestUnitTextbooks(), requestDefaultTextbooks(), requestSchoolbook(), Function3<List<Textbook>, List<Textbook>, Schoolbook, String> {
                unitTextbooks: List<Textbook>, defaultTextbooks: List<Textbook>, schoolbook: Schoolbook ->
                    textbooks = unitTextbooks + defaultTextbooks
                    this.schoolbook = schoolbook
                    return@Function3 "OK"
                })
                    .a(AndroidSchedulers.mainThread())
                    .a(Consumer<Any> { _ ->
                        val found = textbooks.find { series == it?.name }
                        if (found != null) {
                            textbook = found
                            showTextbook()
                        } else {
                            showMessage("找不到对应教材")
                        }
                    }, Consumer<Throwable> { handleError(it) })

        } ?: run {
            // Without a series extra, no request is made: both objects come from the intent and
            // schoolbookId keeps its initial 0.
            textbook = intent.getSerializableExtra("textbook") as Textbook
            schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook
            showTextbook()
        }

    }

    private fun showTextbook() {
        textbookHeaderView.setTextbook(textbook)
        setPageTitle(textbook.name)

        // Any lookupBy value other than "unit" or "unit_text", including null, falls through to
        // the courseware fragment. For example, "unit_text" selects TextbookByUnitTextFragment.
        if (textbook.lookupBy == "unit") {
            fragment = TextbookByUnitFragment.newInstance(schoolbook, textbook, this)
            // commitAllowingStateLoss lets the replace go ahead even if the activity state has
            // already been saved, which can happen when showTextbook runs late from the network
            // callback.
            fragmentManager.beginTransaction().replace(R.id.student_container_user_id, fragment).commitAllowingStateLoss()
        } else if(textbook.lookupBy == "unit_text") {
            fragment = TextbookByUnitTextFragment.newInstance(schoolbook, textbook, this)
            fragmentManager.beginTransaction().replace(R.id.student_container_user_id, fragment).commitAllowingStateLoss()
        } else {
            fragment = TextbookByCoursewareFragment.newInstance(schoolbook, textbook, this)
            fragmentManager.beginTransaction().replace(R.id.student_container_user_id, fragment).commitAllowingStateLoss()
        }
    }

    private fun requestUnitTextbooks(): e_2<ArrayList<Textbook>> {
        val textbookRequest = TextbookRequest()
        textbookRequest.where().schoolbookId(schoolbookId!!).kind("none").excludeKind("unit_text")
        return sendRequest(textbookRequest)
    }

    private fun requestDefaultTextbooks(): e_2<ArrayList<Textbook>> {
        val textbookRequest = TextbookRequest()
        textbookRequest.where().schoolbookId(schoolbookId!!).kind("foundations", "unit_tests", "unit_readings", "extended_readings", "aside", "unit_texts")
        return sendRequest(textbookRequest)
    }

    private fun requestSchoolbook(): e_2<Schoolbook> {
        val schoolbookRequest = SchoolbookRequest()
        schoolbookRequest.where().schoolbookId(schoolbookId!!)
        return sendRequest(schoolbookRequest)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a result code matching TestPaperActivity's is handled; a unit-text fragment gets no
        // answer sheet.
        if (resultCode == TestPaperActivity.resultCode()) {
            val answerSheet = data!!.extras.getSerializable("answerSheet") as AnswerSheet
            if (textbook.lookupBy == "unit") {
                // The cast holds because showTextbook creates a TextbookByUnitFragment whenever
                // lookupBy is "unit".
                val unitFragment = fragment as TextbookByUnitFragment
                unitFragment.answerSheets.add(answerSheet)
                unitFragment.reload()
            } else if (fragment is TextbookByCoursewareFragment) {
                val unitFragment = fragment as TextbookByCoursewareFragment
                unitFragment.answerSheets.add(answerSheet)
                unitFragment.reload()
            }
        }

        // The superclass receives every result, whether or not it was handled above.
        super.onActivityResult(requestCode, resultCode, data)
    }
}
