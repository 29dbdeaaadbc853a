/*
 * Shows a teacher a speakable courseware and lets them publish it to classes or view an evaluation
 * result. onSessionReady reads the courseware, schoolbook and textbook from the bucket and the
 * homeworks from the intent, binds the header and footer, then starts a refresh. Each refresh runs
 * createLoadObservable and, on success, prepares the repeat-text page and a fresh SkEgnResult. A
 * matching activity result stores the returned record in evaluationState and switches to the
 * result page, which renders it through the JS bridge and the audio panel.
 */
package com.ll100.leaf.ui.teacher_taught

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.reflect.TypeToken
import com.ll100.bang_talk.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model2.MediaNote as SpeakableItem
import com.ll100.leaf.ui.common.speakable.SpeakableActivity
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.ui.teacher_workout.ClazzListActivity
import com.ll100.leaf.ui.testable.TestableAudioPanel
import com.ll100.leaf.ui.testable.TestableDetailDialog
import com.ll100.leaf.utils.GsonHelper
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.CoursewareEntry
import com.ll100.leaf.model.Courseware as Homework
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.ScoreType
import com.ll100.leaf.model.PronunciationRecord as SpeakableEntry
import com.ll100.leaf.model.PaperRecording as SpeakableRecord
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.vendor.speech.SkEgnResult
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.intentFor
import java.io.Serializable

@app.metadata.Version(R.layout.activity_teacher_study_speakable_base)
abstract class TeacherTaughtStudyActivity : SpeakableActivity(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Each view property calls findViewById on every read, and the !! throws if the id is missing
     * from the current layout.
     */
    val headerView: StudyTestableHeader get() = findViewById(R.id.study_speakable_text_header)!!
    val bridgeView: JsBridgeView get() = findViewById(R.id.study_repeat_text_webview)!!
    val coursewareTypeTitle: TextView get() = findViewById(R.id.courseware_type_title)!!
    val audioPanel: TestableAudioPanel get() = findViewById(R.id.audio_panel)!!
    val footerSection: TeacherTaughtFooterSection get() = findViewById(R.id.start_layout)!!
    val swipeRefreshLayout: SwipeRefreshLayout get() = findViewById(R.id.swipe_refresh_layout)!!
    val dividerView: View get() = findViewById(R.id.divider_view)!!
    val scrollView: NestedScrollView get() = findViewById(R.id.scroll_view)!!
    /**
     * Returned by getPanelLayout, so it must be assigned before that call, since reading an
     * unassigned lateinit throws.
     */
    lateinit var panelViewContainer: RelativeLayout
    lateinit var textbook: Textbook
    /**
     * Starts empty and is replaced in onSessionReady before setupFooter passes it to the footer.
     */
    private var homeworks: List<Homework> = ArrayList()
    override lateinit var scoreType: ScoreType

    override fun getPanelLayout() = panelViewContainer

    override fun getBridgeView3() = bridgeView

    /**
     * Emits a single false and completes.
     */
    override fun observeTesting(): Observable<Boolean> {
        return Observable.just(false)
    }

    /**
     * Ignores the entries and emits "OK".
     */
    override fun loadRepeatText(entries: List<SpeakableEntry>): Observable<String> {
        return Observable.just("OK")
    }

    override fun resetSpeakable() {
    }

    @Throws(AccountInvalidException::class)
    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)

        // Dismissed in reloadData's doFinally or after submitAnswers succeeds.
        showProgressDialog("正在载入内容...")

        // These must be set before binding the header and setting up the footer, because both
        // paths read them.
        courseware = bucket.get<Courseware2>("courseware")
        schoolbook = bucket.get<Schoolbook>("schoolbook")
        textbook = bucket.get<Textbook>("textbook")
        // The launching intent must carry a "homeworks" list, because a missing value fails this
        // non-null cast.
        homeworks = intent.extras!!.getSerializable("homeworks") as List<Homework>

        headerView.bindCourseware(courseware)

        headerView.detailTextView.setOnClickListener {
            TestableDetailDialog(this, courseware, schoolbook).show()
        }

        setToolbarTitle(courseware.name)
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        swipeRefreshLayout.setOnRefreshListener(this)
        // Runs before initSpeechComponents, but the load itself is posted and starts later.
        startRefreshing()

        initSpeechComponents()
        setupFooter()

        // Pull-to-refresh only at the top; the divider shows once the content is scrolled
        scrollView.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            if (scrollY > 0) {
                swipeRefreshLayout.setEnabled(false)
                dividerView.setVisibility(View.VISIBLE)
            } else {
                swipeRefreshLayout.setEnabled(true)
                dividerView.setVisibility(View.GONE)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == TeacherStudySpeakableTextActivity.requestCode) {
            // Must be set before loadResultPage, which reads it with !!; onCreateOptionsMenu also
            // checks it.
            evaluationState = data!!.getSerializableExtra("speakableRecord") as SpeakableRecord
            loadResultPage()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun startRefreshing() {
        // Posting waits until the layout is ready. Setting refreshing from code does not notify
        // the listener, so onRefresh is called directly.
        swipeRefreshLayout.post {
            swipeRefreshLayout.setRefreshing(true)
            onRefresh()
        }
    }

    private fun setupFooter() {
        footerSection.setVisibility(View.VISIBLE)
        footerSection.updatePublishedInfo(homeworks)
        footerSection.startTestingTextView.setVisibility(View.VISIBLE)
        footerSection.publishButton.setOnClickListener {
            startClazzList()
        }
        audioPanel.setVisibility(View.GONE)
    }

    fun startClazzList() {
        // Wraps the current courseware with the schoolbook and textbook ids in a one-item list.
        // The cast lets Anko store it as a Serializable extra.
        val items = listOf(CoursewareEntry(courseware, null, schoolbook.id, textbook.id))
        startActivity(intentFor<ClazzListActivity>("choseCoursewares" to items as Serializable,
                "subjectId" to schoolbook.subjectId))
    }

    fun loadResultPage() {
        footerSection.setVisibility(View.GONE)

        val record = evaluationState!!

        headerView.bindSpeakableRecord(record, courseware.standard)

        // Lets the screen sleep again while the result is shown.
        this.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The JS page is given the HTML, the standard as a string and the recorded entries.
        val initParams = mutableMapOf<String, Any>(
            "content_html" to speakableText.contentHtml,
            "score_type" to courseware.standard.toString(),
            "entries" to record.entries)

        // The bridge must finish loading before the init call. The JSON it returns is parsed with
        // a TypeToken because the element type of a generic List is erased at runtime.
        bridgeView.loadWithTimeout()
            .flatMap { bridgeView.callJsForResult("repeat_text_page.init", initParams) }
            .subscribe({ json ->
                val typeToken = object : TypeToken<List<SpeakableItem>>() {}
                speakableItems = GsonHelper.instance.fromJson2(json, typeToken.type)
            }, { showErrorAndFinish(it) })

        // audioPlayer is switched to the panel's player so that onPause and onDestroy act on the
        // one playing the recording.
        val panel = audioPanel
        val audioUrl = record.audioUrl()
        panel.setup(audioUrl)
        audioPlayer = panel.audioPlayer
        panel.setVisibility(View.VISIBLE)
    }

    override fun onRefresh() {
        reloadData()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The history menu appears only once a record exists.
        if (evaluationState != null) {
            menuInflater.inflate(R.menu.answer_sheet_history_menu, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The player is released after super.onDestroy.
        audioPlayer.release()
    }

    override fun onPause() {
        audioPlayer.pause()
        super.onPause()
    }

    /**
     * Subclasses may override this. doFinally stops the spinner and closes the dialog whether the
     * load succeeds or fails, and only success goes on to submitAnswers.
     */
    protected open fun reloadData() {
        createLoadObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                swipeRefreshLayout.setRefreshing(false)
                dismissDialog()
            }
            .subscribe(
                { submitAnswers() },
                { showErrorAndFinish(it) })
    }

    protected fun submitAnswers() {
        // Resets the header, then starts the repeat-text page with an empty list and the account's
        // subscriptions for this courseware's ticket code.
        headerView.showNotFinished()
        val subscriptions = account.subscribed(courseware.ticketCode)
        initRepeatTextPage(ArrayList(), subscriptions)
            .subscribe({
                // A new result store sized to itemCount and writing into the user's recording
                // directory replaces any earlier one on each refresh.
                resultStore = SkEgnResult(itemCount, currentUser.recordingDir())
                dismissDialog()
            }, { showErrorAndFinish(it) })
    }
}
