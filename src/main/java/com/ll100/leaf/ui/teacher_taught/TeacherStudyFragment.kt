/*
 * Shows a teacher's current class and schoolbook, with that schoolbook's textbooks and promotional
 * banner. The first refresh is posted from onViewReady; onRefresh resolves a teachership through
 * ensureTeachership, then uses the cached schoolbook or fetches one, and hands it to
 * showSchoolbook. showSchoolbook saves the choice in the user session and calls
 * loadTextbooksAndBanners, which zips two requests, splits textbooks into grouped and ungrouped
 * lists, and ends in refreshViews. Switching class or choosing a schoolbook in another screen
 * comes back through onActivityResult and re-enters showSchoolbook. The fetch helpers dereference
 * selectedTeachership and schoolbook with !!, so those fields must be set before they are called.
 */
package com.ll100.leaf.ui.teacher_taught

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.metadata.Version
import com.bumptech.glide.Glide
import com.damnhandy.uri.template.UriTemplate
import com.jakewharton.rxbinding3.view.clicks
import com.ll100.bang_talk.R
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.request.TeacherSchoolbookSpreadListRequest
import com.ll100.leaf.request.TeachershipSchoolbookRequest
import com.ll100.leaf.request.TextbookListRequest
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Student
import com.ll100.leaf.model.Teaching
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.VideoMedia
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.TeacherMainActivity
import com.ll100.leaf.ui.common.courseware.SchoolbookV3Activity
import com.ll100.leaf.ui.common.testable.addToComposite
import com.ll100.leaf.ui.common.widget.CustomSwipeToRefresh
import com.ll100.leaf.utils.UrlOpener
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import viewbinding.bindView
import org.jetbrains.anko.intentFor

@Version(R.layout.fragment_teacher_study)
class TeacherStudyFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Holds the textbook and banner load subscriptions so onDestroy can dispose them.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()

    val swipeRefreshLayout: CustomSwipeToRefresh by bindView(R.id.study_unit_swipe_layout)
    val moreLayout: LinearLayout by bindView(R.id.study_unit_more_layout)
    val moreRecycleView: RecyclerView by bindView(R.id.study_unit_more_recycle)
    val groupingRecycleView: RecyclerView by bindView(R.id.teacher_study_group_recycle)
    val bannerImage: ImageView by bindView(R.id.study_spread_banner)

    val clazzNameTextView: TextView by bindView(R.id.clazz_name_text)
    val schoolbookNameTextView: TextView by bindView(R.id.schoolbook_name_text)
    val changeSchoolbookTextView: TextView by bindView(R.id.change_schoolbook_text)
    val switchClazzTextView: TextView by bindView(R.id.switch_clazz_text)

    /**
     * Set together with clazz, which always mirrors selectedTeachership.clazz after assignment.
     */
    var selectedTeachership: Teaching? = null
    var clazz: Student? = null

    /**
     * Full list from the last teachership load; onSwitchClazzResult looks up the chosen
     * teachership here by id.
     */
    private val teacherships = ArrayList<Teaching>()
    /**
     * Passed to teachershipInfos.obtain, so only the refresh posted from onViewReady sees true.
     */
    var firstLoad: Boolean = true

    /**
     * Assigned only in showSchoolbook, before textbooks and banners are requested.
     */
    var schoolbook: Schoolbook? = null
        private set

    /**
     * Both lists are cleared and refilled on every load; a textbook goes to the grouped list only
     * when teacherGrouping is non-null.
     */
    var groupedTextbooks: MutableList<Textbook> = mutableListOf()
        private set
    var ungroupedTextbooks: MutableList<Textbook> = mutableListOf()
        private set

    /**
     * Only the first entry is displayed.
     */
    var banners: ArrayList<VideoMedia> = arrayListOf()

    override fun onRefresh() {
        // Once a teachership and schoolbook exist, both steps emit at once, so a pull to refresh
        // reuses the same schoolbook and only reloads textbooks and banners.
        val action = ensureTeachership()
                .flatMap { if (schoolbook != null) { Observable.just(schoolbook!!) } else { fetchSchoolbook() } }

        // withRefreshing shows the spinner now and hides it when the chain completes or fails.
        withRefreshing(action)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ showSchoolbook(it) }) { userBaseActivity.showError(it) }
    }

    override fun onVisible() {
        // The cast throws ClassCastException if the fragment is hosted by another activity.
        val mainActivity = activity as TeacherMainActivity
        mainActivity.setStatusBarColor(ContextCompat.getColor(mainActivity, R.color.white))
        super.onVisible()
    }

    override fun onViewReady() {
        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting defers the first load until the layout has been attached, so the spinner can
        // actually appear.
        swipeRefreshLayout.post(Runnable {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
            // Runs after onRefresh has already called obtain synchronously, so the first call
            // still sees true.
            firstLoad = false
        })

        switchClazzTextView.setOnClickListener {
            // Request code 2 marks the class switch screen
            startActivityForResult(userBaseActivity.intentFor<SwitchClazzActivity>("clazzId" to clazz?.id), 2)
        }
        changeSchoolbookTextView.setOnClickListener {
            // Needs a selected teachership and a loaded schoolbook; otherwise it shows a message
            // or refreshes instead.
            openSchoolbookPage()
        }
    }

    private fun loadTextbooksAndBanners() {
        // Cleared before the requests start; if either request fails, the lists stay empty and the
        // views are not refreshed.
        groupedTextbooks.clear()
        ungroupedTextbooks.clear()

        // zip emits only after both requests emit, so the split and the banner update happen
        // together in one callback.
        val request = Observable.zip(fetchBanners(), fetchTextbooks(), BiFunction<ArrayList<VideoMedia>, ArrayList<Textbook>, Any> { spreads, textbooks ->
            textbooks.forEach {
                if (it.teacherGrouping != null) {
                    groupedTextbooks.add(it)
                } else {
                    ungroupedTextbooks.add(it)
                }
            }
            banners = spreads
            // The value is ignored by the subscriber; it only gives zip something to emit.
            return@BiFunction "OK"
        })

        request
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                refreshViews()
            }) { userBaseActivity.showError(it) }
            .addToComposite(disposables)
    }

    private fun refreshViews() {
        // Each section is hidden when it has nothing to show.
        if (ungroupedTextbooks.isEmpty()) {
            moreLayout.setVisibility(View.GONE)
        } else {
            moreLayout.setVisibility(View.VISIBLE)
            renderTextbookList(ungroupedTextbooks)
        }

        if (groupedTextbooks.isEmpty()) {
            groupingRecycleView.setVisibility(View.GONE)
        } else {
            groupingRecycleView.setVisibility(View.VISIBLE)
            // groupBy keeps the order in which groupings first appear in the textbook list.
            val grouping = groupedTextbooks.groupBy { it.teacherGrouping ?: "拓展" }
            renderGroupedTextbooks(grouping)
        }

        if (banners.isEmpty()) {
            bannerImage.setVisibility(View.GONE)
        } else {
            bannerImage.setVisibility(View.VISIBLE)
            val banner = banners.first()
            // Shows only the first banner's poster.
            Glide.with(userBaseActivity).load(banner.posterUrl).into(bannerImage)
            bannerImage.clicks().subscribe {
                // The banner link is a URI template filled with the current schoolbook and class
                val parameters = hashMapOf<String, Any>("schoolbook" to schoolbook!!.id, "clazz" to clazz!!.id)
                // For example, a template ending in {schoolbook}/{clazz} with ids 7 and 12 expands
                // to a URL ending in 7/12.
                val url = UriTemplate.fromTemplate(banner.url).set(parameters).expand()
                UrlOpener.openUrl(userBaseActivity, url)
            }
        }
    }

    /**
     * Emits true immediately when a teachership is already selected, so later refreshes skip the
     * teachership request.
     */
    fun ensureTeachership(): Observable<Boolean> {
        if (selectedTeachership != null) {
            return Observable.just(true)
        }

        return userBaseActivity.userSession.teachershipInfos.obtain(firstLoad)
                .flatMap {
                    teacherships.clear()
                    teacherships.addAll(it)

                    // The first teachership becomes the default selection. An empty list fails the
                    // chain with "教师未加入班级", which onRefresh shows through showError.
                    val theTeachership: Teaching? = it.firstOrNull()
                    if (theTeachership != null) {
                        return@flatMap Observable.just(theTeachership)
                    } else {
                        return@flatMap Observable.error<Teaching>(LeafException("教师未加入班级"))
                    }
                }
                .map {
                    // Runs only when a teachership was found, since the empty case errors out
                    // above.
                    selectedTeachership = it
                    clazz = selectedTeachership!!.clazz
                    return@map true
                }
    }

    private fun showSchoolbook(schoolbook: Schoolbook) {
        // Must assign this.schoolbook before loadTextbooksAndBanners, because both fetch helpers
        // read the field.
        schoolbookNameTextView.text = schoolbook.fullname
        this.schoolbook = schoolbook
        // Stores the id under DEFAULT and under a per-subject key, e.g. subjectId 3 gives
        // "SUBJECT-3".
        userBaseActivity.userSession.selectedSchoolbookIds.put2("DEFAULT", schoolbook.id)
        userBaseActivity.userSession.selectedSchoolbookIds.put2("SUBJECT-" + schoolbook.subjectId, schoolbook.id)

        loadTextbooksAndBanners()

        // Assumes selectedTeachership is set; every caller reaches here only after a teachership
        // was chosen.
        clazzNameTextView.text = selectedTeachership!!.clazz.fullname
    }

    private fun onSwitchClazzResult(intent: Intent?) {
        // A missing extra reads as 0.
        val activeTeachershipId = intent!!.getLongExtra("teachershipId", 0)
        // If no loaded teachership has that id, the method returns and the current class stays
        // selected.
        selectedTeachership = teacherships.firstOrNull { it.teachership.id == activeTeachershipId } ?: return
        clazz = selectedTeachership!!.clazz

        (fetchSchoolbook())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ showSchoolbook(it) }) { userBaseActivity.showError(it) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both result checks run independently of requestCode; RESULT_OK is expected to carry the
        // chosen schoolbook.
        if (Activity.RESULT_OK == resultCode) {
            val schoolbook = data!!.getSerializableExtra("schoolbook") as Schoolbook
            showSchoolbook(schoolbook)
        }
        if (SwitchClazzActivity.resultCode == resultCode) {
            onSwitchClazzResult(data)
        }
    }

    override fun onDestroy() {
        // Cancels any pending textbook and banner load so its callback cannot touch views after
        // destruction.
        disposables.dispose()
        super.onDestroy()
    }

    private fun fetchSchoolbook(): Observable<Schoolbook> {
        val request = TeachershipSchoolbookRequest().apply {
            setSchoolbookPath()
            // The !! throws while the request is being built, before any Observable exists, if no
            // teachership is selected.
            setTeachershipId(selectedTeachership?.teachership!!.id)
        }
        return userBaseActivity.request(request)
    }

    private fun fetchBanners(): Observable<ArrayList<VideoMedia>> {
        val request = TeacherSchoolbookSpreadListRequest().apply {
            setPath()
            // Requires schoolbook to be set, which showSchoolbook guarantees before calling the
            // loader.
            setSchoolbook(schoolbook!!.id)
            setPosition("teacher_banner")
        }
        return userBaseActivity.request(request)
    }

    private fun fetchTextbooks(): Observable<ArrayList<Textbook>> {
        val request = TextbookListRequest().apply {
            useTextbooksPath()
            setSchoolbookId(schoolbook!!.id)
        }
        return userBaseActivity.request(request)
    }

    fun <T> withRefreshing(action: Observable<T>): Observable<T> {
        // The spinner turns on when this is called, not when the chain is subscribed.
        swipeRefreshLayout.isRefreshing = true
        return action
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { swipeRefreshLayout.isRefreshing = false }
    }

    private fun openTextbook(textbook: Textbook) {
        // The bucket carries class, schoolbook and textbook to the next activity as intent extras.
        val bucket = userBaseActivity.bucketRegistry.createBucket()
        bucket.put("clazz", clazz!!)
        bucket.put("schoolbook", schoolbook!!)
        bucket.put("textbook", textbook)

        // lookupBy picks the screen; for example "unit_text" opens TextbookByUnitTextActivity, and
        // any other value, null included, falls through to TextbookByCoursewareActivity.
        if (textbook.lookupBy == "unit") {
            startActivity(userBaseActivity.intentFor<TextbookByUnitActivity>(*bucket.getKeyPairs()))
        } else if (textbook.lookupBy == "unit_text") {
            startActivity(userBaseActivity.intentFor<TextbookByUnitTextActivity>(*bucket.getKeyPairs()))
        } else if (textbook.lookupBy == "grouping") {
            startActivity(userBaseActivity.intentFor<TextbookByGroupingActivity>(*bucket.getKeyPairs()))
        } else {
            startActivity(userBaseActivity.intentFor<TextbookByCoursewareActivity>(*bucket.getKeyPairs()))
        }
    }

    private fun renderTextbookList(textbooks: List<Textbook>) {
        // A new layout manager and adapter are built on every render, so the list always reflects
        // the list passed in.
        moreRecycleView.layoutManager = LinearLayoutManager(userBaseActivity, LinearLayoutManager.VERTICAL, false)
        val adapter = MoreTextbookAdapter(userBaseActivity, textbooks) { openTextbook(it) }
        moreRecycleView.adapter = adapter
        // Turned off so the list scrolls with its parent rather than on its own.
        moreRecycleView.isNestedScrollingEnabled = false
        adapter.notifyDataSetChanged()
    }

    private fun renderGroupedTextbooks(groups: Map<String, List<Textbook>>) {
        groupingRecycleView.layoutManager = LinearLayoutManager(userBaseActivity, LinearLayoutManager.VERTICAL, false)
        // Clicks in any group open the textbook the same way as the ungrouped list.
        val adapter = TextbookGroupAdapter(groups, userBaseActivity) { openTextbook(it) }
        groupingRecycleView.adapter = adapter
    }

    fun openSchoolbookPage() {
        // Without a teachership there is no class to pick a schoolbook for.
        if (selectedTeachership == null) {
            userBaseActivity.showMessage("教师未加入班级")
            return
        }

        // Without a schoolbook yet, it starts a refresh instead; the user has to tap again once it
        // loads.
        if (schoolbook == null) {
            onRefresh()
            return
        }

        val intent = Intent(userBaseActivity, SchoolbookV3Activity::class.java)
        intent.putExtra("schoolbook", schoolbook)
        intent.putExtra("subjectId", schoolbook!!.subjectId)
        // The picked schoolbook returns through onActivityResult under RESULT_OK.
        startActivityForResult(intent, 0)
    }
}
