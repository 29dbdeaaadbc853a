/*
 * Shows a textbook header and opens a chosen courseware in the activity that handles its type.
 * When the session is ready, it reads textbook, schoolbook and clazz from the bucket, and
 * refreshHeader then fills the header view and the toolbar title. openCourseware puts the entities
 * into a new bucket and adds homeworks as an extra. It then starts the matching activity for a
 * result, or shows a message if no type check matches.
 */
package com.ll100.leaf.ui.teacher_taught

import android.os.Bundle
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.Courseware2 as Courseware
import com.ll100.leaf.model.Courseware as Homework
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Student
import com.ll100.leaf.model.Textbook
import viewbinding.bindView
import org.jetbrains.anko.intentFor

open class StudyActivity : AccountActivity() {
    lateinit var textbook: Textbook
    lateinit var schoolbook: Schoolbook
    lateinit var clazz: Student
    val textbookHeaderView: StudyTextBookHeader by bindView(R.id.study_textbook_header)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.study_textbooks_swipe_layout)

    private val departments = arrayListOf<Any>()

    /**
     * The lateinit fields are first set here, so refreshHeader and subclasses must not read them
     * earlier. Each cast throws if its bucket entry holds another type.
     */
    override fun onSessionReady(savedInstanceState: Bundle?) {
        textbook = bucket.get("textbook") as Textbook
        schoolbook = bucket.get("schoolbook") as Schoolbook
        clazz = bucket.get("clazz") as Student
        refreshHeader()
    }

    fun refreshHeader() {
        textbookHeaderView.bindTextbook(textbook)
        setToolbarTitle(textbook.name)
    }

    fun openCourseware(textbook: Textbook, courseware: Courseware, schoolbook: Schoolbook, homeworks: List<Homework>) {
        val bucket = bucketRegistry.createBucket()
        bucket.putEntity("textbook", textbook)
        bucket.putEntity("schoolbook", schoolbook)
        bucket.putEntity("courseware", courseware)
        // The bucket's key pairs and the homeworks pair are spread into one array, so every target
        // activity receives the same extras.
        val params = listOf(*bucket.getKeyPairs(), "homeworks" to homeworks).toTypedArray()
        // The checks run in order, so a courseware that matches several predicates opens the first
        // one listed. For example, a test paper wins over a reference.
        val intent = when {
            courseware.isTestPaper() ->
                intentFor<TestPaperActivity>(*params)
            courseware.isReference() ->
                intentFor<ReferenceActivity>(*params)
            courseware.isListenText() ->
                intentFor<ListenTextActivity>(*params)
            courseware.isSpeechText() ->
                intentFor<SpeechTextActivity>(*params)
            courseware.isRepeatText() ->
                intentFor<RepeatTextActivity>(*params)
            else ->
                null
        }
        if (intent != null) {
            // Every courseware type uses request code 0, so a result cannot tell which activity
            // was opened.
            startActivityForResult(intent, 0)
        } else {
            showMessage("暂不支持此类型自学")
        }
    }

}
