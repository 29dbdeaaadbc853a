/*
 * Runs a self-study speaking screen built on SpeakableActivity. Once the session is ready, it
 * reads the courseware and schoolbook from the bucket and starts a refresh. The refresh zips the
 * shared content load with either the submitted record or a record chosen by id, then shows a
 * completed or unfinished layout. selectedRecordId picks which fetch runs; it is set from the
 * history list result or from a returned practice result. evaluationState holds whichever record
 * was loaded. The subscription check enables or disables the start and redo buttons, and it runs
 * again whenever a User event arrives on the EventBus, which is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.ll100.leaf.ui.student_taught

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
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.account.VipWarningView
import com.ll100.leaf.ui.common.speakable.SpeakableActivity
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.ui.testable.HomeworkStartSection
import com.ll100.leaf.ui.testable.TestableAudioPanel
import com.ll100.leaf.ui.testable.TestableDetailDialog
import com.ll100.leaf.ui.testable.TestableRedoSection
import com.ll100.leaf.model.PaperRecording
import com.ll100.leaf.model.PaperResult
import com.ll100.leaf.model.PronunciationRecord
import com.ll100.leaf.model.ScoreType
import com.ll100.leaf.model.SpeakableContent
import com.ll100.leaf.model.User
import com.ll100.leaf.request.FetchSpeakableRecordRequest
import com.ll100.leaf.request.FetchSubmittedSpeakableRecordRequest
import com.ll100.leaf.vendor.speech.SkEgnResult
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import viewbinding.bindView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.startActivityForResult

@Version(R.layout.activity_speakable_base)
abstract class StudySpeakableBaseActivity : SpeakableActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * scoreType must be set before getSpeakableConfig is read, or the lateinit access
     * throws.
     */
    override lateinit var scoreType: ScoreType
    /**
     * Null means refresh fetches the submitted record; a non-null id makes refresh load that
     * specific record instead.
     */
    private var selectedRecordId: Long? = null

    val vipWarningView: VipWarningView by bindView(R.id.study_speakable_text_vip_warning)
    val headerView: StudyTestableHeader by bindView(R.id.study_speakable_text_header)
    private val bridgeView: JsBridgeView by bindView(R.id.study_repeat_text_webview)
    val coursewareTypeTitle: TextView by bindView(R.id.courseware_type_title)
    val audioPanel: TestableAudioPanel by bindView(R.id.audio_panel)
    val startSection: HomeworkStartSection by bindView(R.id.start_layout)
    val redoSection: TestableRedoSection by bindView(R.id.redo_section)
    /**
     * Not bound from the layout here; it must be assigned before getPanelLayout is called, since
     * reading an unassigned lateinit throws.
     */
    lateinit var panelViewContainer: RelativeLayout

    val dividerView: View by bindView(R.id.divider_view)
    val scrollView: NestedScrollView by bindView(R.id.scroll_view)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)

    /**
     * Posting defers the spinner and load until the view is attached. onRefresh is called by hand
     * because setting isRefreshing from code does not fire the refresh listener.
     */
    private fun startRefresh() {
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }


    override fun onRefresh() {
        loadRecordData()
    }

    /**
     * Each branch sets the warning and both buttons, so a later call after a subscription change
     * fully replaces the earlier state.
     */
    private fun applySubscriptionState() {
        val courseware = courseware
        val subscribed = account.subscribed(courseware.ticketCode)
        if (subscribed) {
            vipWarningView.visibility = View.GONE
            startSection.startButton.isEnabled = true
            redoSection.redoButton.isEnabled = true
        } else {
            vipWarningView.visibility = View.VISIBLE
            vipWarningView.showUnavailableWarning(account, currentUser, courseware.ticketCode, this)
            startSection.startButton.isEnabled = false
            redoSection.redoButton.isEnabled = false
        }
    }

    /**
     * Fetches the submitted content for the current courseware; whatever speakableRecord it
     * carries becomes evaluationState in loadRecordData.
     */
    fun buildBoxObservable(): Observable<SpeakableContent> {
        val boxRequest = FetchSubmittedSpeakableRecordRequest()
        boxRequest.useSubmittedPath()
        boxRequest.setSpeakableText(courseware.id)
        return request(boxRequest)
    }

    /**
     * Needs selectedRecordId to be set; loadRecordData only builds this observable in that case.
     */
    fun buildRecordObservable(): Observable<PaperRecording> {
        val request = FetchSpeakableRecordRequest()
        request.useRecordPath()
        request.setSpeakableText(courseware.id)
        request.setSpeakableRecord(selectedRecordId!!)
        return request(request)
    }

    /**
     * Logs the start event and always emits false.
     */
    override fun observeTesting(): Observable<Boolean> {
        mixpanel.track("学生开始自学练习", schoolbook, courseware)
        return Observable.just(false)
    }

    protected open fun loadRecordData() {
        // A record picked from the history list is loaded by id; otherwise the submitted record is fetched.
        (if (selectedRecordId == null) {
            // zip waits for both the shared content load and the record fetch. evaluationState is
            // assigned inside the zipper, so it is already set when the subscriber below checks
            // it; the emitted value is not read.
            Observable.zip(createLoadObservable(),
                    buildBoxObservable(),
                    BiFunction<String, SpeakableContent, Any> { s, speakableRecordBox ->
                        evaluationState = speakableRecordBox.speakableRecord
                        return@BiFunction "OK"
                    })
        } else {
            Observable.zip(createLoadObservable(),
                    buildRecordObservable(),
                    BiFunction<String, PaperRecording, Any> { s, speakableRecord ->
                        evaluationState = speakableRecord
                        return@BiFunction "OK"
                    })
        }).observeOn(AndroidSchedulers.mainThread())
                .doFinally(Action { swipeRefreshLayout.isRefreshing = false; dismissDialog() })
                .subscribe(Consumer {
                    // Subscription state is applied on every load, so the buttons follow the
                    // latest account data.
                    applySubscriptionState()
                    if (evaluationState != null) {
                        showCompletedState()
                    } else {
                        showUnfinishedState()
                    }
                }, Consumer<Throwable> {
                    showErrorAndFinish(it)
                })
    }

    /**
     * Opens an empty repeat-text page. Once the page is ready, it creates a new result store sized
     * by itemCount in the user's recording directory. The audio panel is hidden because there is
     * no recording to play.
     */
    protected fun showUnfinishedState() {
        redoSection.visibility = View.GONE
        startSection.visibility = View.VISIBLE
        headerView.showUnrecordedTimes()
        initRepeatTextPage(ArrayList(), account.subscribed(courseware.ticketCode))
                .subscribe(Consumer {
                    resultStore = SkEgnResult(itemCount, currentUser.recordingDir())
                    dismissDialog()
                }, Consumer<Throwable> {
                    showErrorAndFinish(it)
                })
        audioPanel.visibility = View.GONE
    }

    /**
     * Requires a non-null evaluationState. It fills the header, the repeat-text page and the audio
     * panel from that record. It also hands the panel's player to audioPlayer, which onPause and
     * onDestroy then act on.
     */
    fun showCompletedState() {
        redoSection.visibility = View.VISIBLE
        startSection.visibility = View.GONE
        redoSection.redoInfoTextView.text = "您已完成该作业"
        headerView.bindSpeakableRecordHead(evaluationState!!, courseware.standard)

        // Opens the history list; the record picked there comes back through onActivityResult with
        // that activity's result code.
        redoSection.redoInfoLayout.setOnClickListener {
            this.startActivityForResult<SpeakableRecordListHistoryActivity>(SpeakableRecordListHistoryActivity.resultCode(),
                    "courseware" to courseware)
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        initRepeatTextPage(evaluationState!!.entries, account.subscribed(courseware.ticketCode))
                .subscribe(Consumer {
                    dismissDialog()
                }, Consumer<Throwable> {
                    showErrorAndFinish(it)
                })
        audioPanel.setup(evaluationState!!.audioUrl())
        audioPlayer = audioPanel.audioPlayer
        audioPanel.visibility = View.VISIBLE
    }

    override fun resetSpeakable() {}

    /**
     * Emits a fixed value at once, so callers waiting on this hook go on without loading anything.
     */
    override fun loadRepeatText(entries: List<PronunciationRecord>): Observable<String> {

        return Observable.just("OK")
    }

    /**
     * courseware and schoolbook must be read from the bucket before the header, title and refresh
     * use them. The refresh is posted, so initSpeechComponents runs before the load itself starts.
     */
    override fun onSessionReady(sessionBundle: Bundle?) {
        super.onSessionReady(sessionBundle)
        showProgressDialog("正在载入内容...")
        courseware = bucket.get("courseware")
        schoolbook = bucket.get("schoolbook")
        headerView.bindCourseware(courseware)
        headerView.detailTextView.setOnClickListener {
            TestableDetailDialog(this@StudySpeakableBaseActivity, courseware, schoolbook).show()
        }
        setToolbarTitle(courseware.name)
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        swipeRefreshLayout.setOnRefreshListener(this)
        startRefresh()
        initSpeechComponents()
        testing = false
        // Pull-to-refresh works only when the scroll view is at the top, and the divider shows
        // once the content has scrolled.
        scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { view, scrollX, scrollY, oldScrollX, oldScrollY ->
            if (scrollY > 0) {
                swipeRefreshLayout.isEnabled = false
                dividerView.visibility = View.VISIBLE
            } else {
                swipeRefreshLayout.isEnabled = true
                dividerView.visibility = View.GONE
            }
        })
    }

    /**
     * Branches on resultCode, not requestCode. A record chosen from history is loaded by its id. A
     * returned practice record is shown at once, then reloaded by its id so the view matches the
     * fetched data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == SpeakableRecordListHistoryActivity.resultCode()) {
            val selectedSpeakableRecord = data?.getSerializableExtra("speakableRecordHead") as PaperResult
            selectedRecordId = selectedSpeakableRecord.id
            showProgressDialog("加载中.....")
            headerView.bindSpeakableRecordHead(selectedSpeakableRecord, courseware.standard)
            startRefresh()
        }
        if (resultCode == StudySpeakableTextActivity.getResultCodeValue()) {
            evaluationState = data!!.getSerializableExtra("speakableRecord") as PaperRecording
            selectedRecordId = evaluationState!!.id
            showCompletedState()
            startRefresh()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    fun getSpeakableConfig(): ScoreType {
        return scoreType
    }

    override fun getPanelLayout(): RelativeLayout {
        return panelViewContainer
    }

    override fun getBridgeView3(): JsBridgeView {
        return bridgeView
    }

    /**
     * The history menu is added only if a record is already loaded when the menu is created.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (evaluationState != null) {
            menuInflater.inflate(R.menu.answer_sheet_history_menu, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // audioPlayer is expected to be set here. It is assigned in showCompletedState.
        audioPlayer.release()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Any User event posted on the default EventBus re-runs the subscription check, so the warning
     * and buttons follow account changes.
     */
    @Subscribe
    fun onEventMainThread(account: User) {
        applySubscriptionState()
    }

    override fun onPause() {
        audioPlayer.pause()
        super.onPause()
    }
}
