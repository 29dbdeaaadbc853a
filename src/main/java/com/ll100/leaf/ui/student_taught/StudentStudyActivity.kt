/*
 * Shows a student's textbooks and a promotional banner for one subject, under a schoolbook that is
 * either fetched from the account's grade or picked by the user. A refresh resolves the schoolbook
 * and hands it to applySchoolbook. That method records the choice in the user session, loads
 * textbooks and banner spreads together, and then calls renderTextbooks. Picking a schoolbook in
 * SchoolbookV3Activity returns through onActivityResult into the same applySchoolbook path. The
 * schoolbook field must be set before requestTextbooks or requestBanners run, because both read it
 * with a non-null assertion.
 */
package com.ll100.leaf.ui.student_taught

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.damnhandy.uri.template.UriTemplate
import com.jakewharton.rxbinding3.view.clicks
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model.GradeOption as Grade
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Subject
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.VideoMedia
import com.ll100.leaf.request.MySchoolbookRequest
import com.ll100.leaf.request.StudentSchoolbookSpreadListRequest
import com.ll100.leaf.request.TextbookRequest
import com.ll100.leaf.ui.common.courseware.SchoolbookV3Activity
import com.ll100.leaf.ui.common.testable.addToComposite
import com.ll100.leaf.ui.common.widget.CustomSwipeToRefresh
import com.ll100.leaf.ui.teacher_taught.TextbookGroupAdapter
import com.ll100.leaf.utils.UrlOpener
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import viewbinding.bindView
import org.jetbrains.anko.intentFor

@app.metadata.Version(R.layout.fragment_study_container)
class StudentStudyActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Views are looked up lazily by id from the layout on first access, so they are usable only
     * after the content view is set.
     */
    val swipeRefreshLayout: CustomSwipeToRefresh by bindView(R.id.study_unit_swipe_layout)
    val groupingRecycleView: RecyclerView by bindView(R.id.student_study_group_recycle)
    val moreRecycleView: RecyclerView by bindView(R.id.study_unit_more_recycle)
    val bannerImage: ImageView by bindView(R.id.study_spread_banner)
    val schoolbookNameTextView: TextView by bindView(R.id.schoolbook_name_text)
    val changeSchoolbookTextView: TextView by bindView(R.id.change_schoolbook_text)

    /**
     * Latest results of the zip in applySchoolbook, replaced as a whole on every successful load
     * and read only by renderTextbooks.
     */
    var textbooks: List<Textbook> = arrayListOf()
    var spreads: ArrayList<VideoMedia> = arrayListOf()

    /**
     * Stays null until the first applySchoolbook; once set, onRefresh reuses it instead of asking
     * the server again.
     */
    private var schoolbook: Schoolbook? = null
    lateinit var subject: Subject

    /**
     * Scratch lists refilled on every render, which is why renderTextbooks clears them first.
     */
    private val groupingTextbooks = arrayListOf<Textbook>()
    private val ungroupedTextbooks = arrayListOf<Textbook>()

    @Throws(AccountInvalidException::class)
    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)

        // The screen expects a Serializable Subject under the key "subject3"; without extras or
        // with another type this line throws.
        subject = intent.extras!!.getSerializable("subject3") as Subject

        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        setToolbarTitle(subject.name)

        // Posting defers the first load until the layout is attached. onRefresh is called by hand
        // because setting isRefreshing from code does not notify the refresh listener.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }

        swipeRefreshLayout.setOnRefreshListener(this)
        changeSchoolbookTextView.setOnClickListener { chooseSchoolbook() }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any OK result is treated as a schoolbook pick; chooseSchoolbook is the only caller of
        // startActivityForResult here, with request code 0.
        if (resultCode == Activity.RESULT_OK) {
            val selectedSchoolbook = data!!.getSerializableExtra("schoolbook") as Schoolbook
            applySchoolbook(selectedSchoolbook)
        }
    }

    fun chooseSchoolbook() {
        // Passes the current schoolbook, which may still be null, together with the subject id.
        startActivityForResult(intentFor<SchoolbookV3Activity>("schoolbook" to schoolbook, "subjectId" to subject.id), 0)
    }

    private fun applySchoolbook(selectedSchoolbook: Schoolbook) {
        this.schoolbookNameTextView.text = selectedSchoolbook.fullname

        // The same id is stored twice, once under "DEFAULT" and once under this subject's cache
        // key.
        userSession.selectedSchoolbookIds.put2("DEFAULT", selectedSchoolbook.id)
        userSession.selectedSchoolbookIds.put2(subject.toCacheKey(), selectedSchoolbook.id)

        // Assigned before the two requests are built, since both dereference schoolbook.
        this.schoolbook = selectedSchoolbook
        val currentTextbooks = requestTextbooks()
        val currentBannerSpreads = requestBanners()

        // Both results are stored as they arrive; rendering happens afterwards on the main thread
        withRefreshing(Observable.zip<ArrayList<Textbook>, ArrayList<VideoMedia>, Any>(currentTextbooks, currentBannerSpreads,
                BiFunction<ArrayList<Textbook>, ArrayList<VideoMedia>, Any> { textbooks, spreads ->
                    this.spreads = spreads
                    // Zip waits for both requests, so nothing is stored or rendered if either
                    // fails; the error goes to showError instead.
                    this.textbooks = textbooks
                    "OK"
                }))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    renderTextbooks()
                }, { error -> showError(error) }).addToComposite(disposables)
    }

    private fun renderTextbooks() {
        groupingTextbooks.clear()
        ungroupedTextbooks.clear()
        for (textbook in textbooks) {
            if (textbook.studentGrouping != null) {
                groupingTextbooks.add(textbook)
            } else {
                ungroupedTextbooks.add(textbook)
            }
        }
        // The grouped list is hidden entirely when no textbook carries a studentGrouping.
        if (groupingTextbooks.isEmpty()) {
            groupingRecycleView.setVisibility(View.GONE)
        } else {
            groupingRecycleView.setVisibility(View.VISIBLE)
            // A LinkedHashMap keeps the groups in first-seen order. For example, groupings A, B, A
            // on textbooks 1, 2, 3 give A:[1, 3] followed by B:[2].
            val textbookGroups = LinkedHashMap<String, ArrayList<Textbook>>()
            for (groupingTextbook in groupingTextbooks) {
                val grouping = groupingTextbook.studentGrouping ?: "拓展"

                var groupItem: ArrayList<Textbook>? = textbookGroups[grouping]
                if (groupItem == null) {
                    groupItem = ArrayList<Textbook>()
                    textbookGroups[grouping] = groupItem
                }
                groupItem.add(groupingTextbook)
            }
            renderGroupedTextbooks(textbookGroups)
        }
        // Runs every time, even for an empty list, so stale ungrouped items from an earlier load
        // are replaced.
        showMoreTextbooks(ungroupedTextbooks)

        if (spreads.isEmpty()) {
            bannerImage.setVisibility(View.GONE)
        } else {
            bannerImage.setVisibility(View.VISIBLE)
            // Only the first spread is shown, even when the server returns several.
            val spreadBanner = spreads.first()
            Glide.with(this).load(spreadBanner.posterUrl).into(bannerImage)
            bannerImage.clicks().subscribe {
                val params = hashMapOf<String, Any>("schoolbook" to schoolbook!!.id)
                // The spread URL is an RFC 6570 template expanded with the schoolbook id. A
                // template like "/x{?schoolbook}" with id 42 gives "/x?schoolbook=42".
                val url2 = UriTemplate.fromTemplate(spreadBanner.url).set(params).expand()
                spreadBanner.url = url2
                UrlOpener.instance.openUrl(this, spreadBanner.url)
            }
        }
    }


    /**
     * Each call builds a fresh adapter from a copy of the list. Nested scrolling is turned off so
     * this list scrolls with its parent.
     */
    private fun showMoreTextbooks(textbooks: List<Textbook>) {
        moreRecycleView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        val adapter = MoreTextbookAdapter(this, textbooks.toMutableList(), onClickItem = ::openTextbook)
        moreRecycleView.adapter = adapter
        moreRecycleView.isNestedScrollingEnabled = false
        adapter.notifyDataSetChanged()
    }

    /**
     * Groups are handed over in map order, so the order built in renderTextbooks is kept.
     */
    private fun renderGroupedTextbooks(groupedTextbooks: Map<String, List<Textbook>>) {
        groupingRecycleView.setLayoutManager(LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false))
        val adapter = TextbookGroupAdapter(groupedTextbooks, this, onClickTextbook = ::openTextbook)
        groupingRecycleView.adapter = adapter
    }

    private fun openTextbook(textbook: Textbook) {
        // lookupBy picks the detail screen: "unit", "unit_text" and "grouping" have their own
        // activities, and any other value, including null, opens the courseware screen.
        if (textbook.lookupBy == "unit") {
            startActivity(intentFor<TextbookByUnitActivity>("schoolbook" to schoolbook, "textbook" to textbook))
        } else if (textbook.lookupBy == "unit_text") {
            startActivity(intentFor<TextbookByUnitTextActivity>("schoolbook" to schoolbook, "textbook" to textbook))
        } else if (textbook.lookupBy == "grouping") {
            startActivity(intentFor<TextbookByGroupingActivity>("schoolbook" to schoolbook, "textbook" to textbook))
        } else {
            startActivity(intentFor<TextbookByCoursewareActivity>("schoolbook" to schoolbook, "textbook" to textbook))
        }
    }


    override fun onRefresh() {
        val currentSchoolbook = requestCurrentSchoolbook()
        // The spinner set here is cleared when the schoolbook arrives. applySchoolbook then turns
        // it on again through its own withRefreshing for the textbook and banner load.
        withRefreshing(currentSchoolbook).subscribe(::applySchoolbook, ::showError)
    }

    private fun requestCurrentSchoolbook(): Observable<Schoolbook> {
        // A swipe after the first load therefore refetches textbooks and banners for the same
        // schoolbook.
        if (schoolbook != null) {
            return Observable.just(schoolbook!!)
        } else {
            return requestSchoolbookForSubject(subject)
        }
    }

    fun requestGrade(): Observable<Grade> {
        // Without a primary grade on the account, the first entry of Grade.options is used;
        // first() throws if that list is empty.
        val primaryGrade = requireAccount().primaryGrade
        if (primaryGrade != null) {
            return Observable.just(primaryGrade)
        }
        return Observable.just(Grade.options.first())
    }

    fun requestSchoolbookForSubject(subject: Subject): Observable<Schoolbook> {
        // The schoolbook request is built only after the grade has been resolved.
        return requestGrade().flatMap { grade ->
            request(MySchoolbookRequest().apply {
                setPath()
                setGrade(grade.id)
                setSubject(subject.id)
            })
        }
    }

    private fun requestBanners(): Observable<ArrayList<VideoMedia>> {
        val request = StudentSchoolbookSpreadListRequest().apply {
            setPath()
            // The qualified this is needed because inside apply, this is the request object.
            this.setSchoolbook(this@StudentStudyActivity.schoolbook!!.id)
            this.setPosition("banner")
        }
        return request(request)
    }

    fun requestTextbooks(): Observable<ArrayList<Textbook>> {
        val request = TextbookRequest().apply {
            setTextbooksPath()
            setSchoolbookId(schoolbook!!.id)
        }
        return request(request)
    }

    // Shows the refresh indicator until the given observable terminates
    fun <T> withRefreshing(action: Observable<T>): Observable<T> {
        // Set at call time, so withRefreshing must be called on the main thread.
        swipeRefreshLayout.isRefreshing = true
        // The spinner is cleared on the main thread by the doFinally call, so each refresh path stops
        // the indicator whether the observable completes or errors.
        return action.observeOn(AndroidSchedulers.mainThread()).doFinally {
            swipeRefreshLayout.isRefreshing = false
        }
    }

    override fun onDestroy() {
        // Disposing before super stops pending subscriptions from reaching views after the
        // activity is destroyed.
        disposables.dispose()
        super.onDestroy()
    }
}
