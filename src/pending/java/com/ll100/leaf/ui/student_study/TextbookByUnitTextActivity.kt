/*
 * Builds a tabbed pager of a textbook's unit modules, where each tab lists unit texts and opens
 * their coursewares. A pull-to-refresh, or the automatic first refresh, runs loadData: it fetches
 * the unit modules first, then unit texts, coursewares and the latest speakable records together,
 * and keeps each result in a field. bindPages then derives two maps from those fields: one groups
 * speakable records by courseware id, the other maps unit ids to coursewares through shared tags.
 * It hands the unit-keyed map to a new UnitTextPagerAdapter, and currentPage carries the selected
 * tab across refreshes.
 */
package com.ll100.leaf.ui.student_study

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.client.CoursewaresRequest
import com.ll100.leaf.client.SpeakableRecordsRequest
import com.ll100.leaf.client.UnitModulesRequest
import com.ll100.leaf.client.UnitTextsRequest
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.SpeakableRecord
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.UnitModule
import com.ll100.leaf.model.UnitText
import com.ll100.leaf.utils.ResultFormatter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function3
import kotterknife.bindView
import view.layout.annotation.LayoutId

@LayoutId(R.layout.activity_study_unit_text)
class TextbookByUnitTextActivity : TextbookBaseActivity(), SwipeRefreshLayout.OnRefreshListener {
    val viewPager: ViewPager by bindView(R.id.text_viewpager)
    val tabLayout: TabLayout by bindView(R.id.text_tab_layout)

    /**
     * Updated by the page listener added in bindPages and reapplied after every rebind, so a
     * refresh keeps the user on the same tab.
     */
    var currentPage = 0
    var unitModules = arrayListOf<UnitModule>()
    var coursewares = arrayListOf<Courseware>()
    var speakableRecords = arrayListOf<SpeakableRecord>()
    /**
     * Keyed by courseware id, not unit id, and filled in bindPages; where a courseware has several
     * records, callers use only the first one in the list.
     */
    var coursewaresMapping: Map<Long, List<SpeakableRecord>> = HashMap()
    var unitTexts = arrayListOf<UnitText>()


    /**
     * Each fetch method follows the same pattern: build a request, call prepare(), set its filters
     * from the activity's schoolbook or textbook, and return the Observable that execute gives
     * back.
     */
    private fun fetchCoursewares(): Observable<ArrayList<Courseware>> {
        val request = CoursewaresRequest()
        request.prepare()
        request.schoolbook(schoolbook)
        request.textbook(textbook)
        return execute(request)
    }

    private fun fetchSpeakableRecords(): Observable<ArrayList<SpeakableRecord>> {
        val request = SpeakableRecordsRequest()
        request.prepare()
        request.schoolbook(schoolbook)
        request.latest(true)
        request.textbook(textbook)
        return execute(request)
    }

    private fun fetchUnitModules(): Observable<ArrayList<UnitModule>> {
        val request = UnitModulesRequest()
        request.prepare()
        request.schoolbook(schoolbook)
        return execute(request)
    }

    /**
     * Reads the unitModules field, so it must only be called after that field holds the freshly
     * fetched modules, as loadData arranges.
     */
    private fun fetchUnitTexts(): Observable<ArrayList<UnitText>> {
        val request = UnitTextsRequest()
        request.prepare()
        request.unitModules(unitModules)
        request.schoolbook(schoolbook)
        return execute(request)
    }

    override fun initView(bundle: Bundle?) {
        super.initView(bundle)
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        swipeRefreshLayout.setOnRefreshListener(this)

        // Posting waits until the layout is attached so the spinner can show; setting isRefreshing
        // from code does not invoke the listener, hence the direct onRefresh call.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    /**
     * Its coursewaresMapping maps unit ids to coursewares, unlike the activity field of the same
     * name, which maps courseware ids to speakable records.
     */
    inner class UnitTextPagerAdapter(
            fm: FragmentManager,
            unitModules: List<UnitModule>,
            coursewaresMapping: Map<Long, ArrayList<Courseware>>,
            unitTexts: ArrayList<UnitText>,
            textbook: Textbook
    ) :
            FragmentStatePagerAdapter(fm) {
        private val unitModules: List<UnitModule>
        private val coursewaresMapping: Map<Long, ArrayList<Courseware>>
        private val unitTexts: ArrayList<UnitText>

        init {
            this.unitModules = unitModules
            this.coursewaresMapping = coursewaresMapping
            this.unitTexts = unitTexts
        }

        fun selectUnitText(unitText: UnitText) {
            // A single courseware of the unit text opens directly; several are offered in a choice dialog

            val coursewares = coursewaresMapping[unitText.unitId] ?: arrayListOf<Courseware>();
            // A unit's list holds the coursewares of all its unit texts. For example, if unit 5
            // has A for text 10 and B for text 11, selecting text 10 leaves only [A], which opens
            // directly.
            val selected = coursewares.filter { it.unitTextId == unitText.id }

            // Zero matches also take the else branch and show a dialog with no items.
            if (selected.size == 1) {
                // The last argument is the courseware's first speakable record, or null when it
                // has none.
                openCourseware(selected.first(), schoolbook, null, this@TextbookByUnitTextActivity.coursewaresMapping[selected.first().id]?.first())
            } else {
                val titles = selected.map {
                    // Titles use partitionName, falling back to name, plus two spaces and the
                    // formatted accuracy pair in parentheses when a record exists.
                    val speakableRecord = this@TextbookByUnitTextActivity.coursewaresMapping[it.id]?.first()
                    val suffix = if (speakableRecord != null) {
                        ResultFormatter.formatAccuracy(speakableRecord.accuracy, it.standard).run {
                            "  (${first} ${second})"
                        }
                    } else {
                        ""
                    }
                    "${it.partitionName ?: it.name}${suffix}"
                }.toTypedArray<String>()


                AlertDialog.Builder(this@TextbookByUnitTextActivity)
                        .setItems(titles, DialogInterface.OnClickListener { dialog, which ->
                            openCourseware(selected[which], schoolbook, null, this@TextbookByUnitTextActivity.coursewaresMapping[selected[which].id]?.first())
                        })
                        .show()
            }
        }

        override fun getCount(): Int {
            return unitModules.size
        }

        /**
         * Narrows both collections to this module's units. A module with units 1 and 2 gets only
         * map entries keyed 1 or 2 and only texts whose unitId is 1 or 2.
         */
        override fun getItem(position: Int): Fragment {
            val unitModule = unitModules[position]
            val unitIds = unitModule.units.map { it.id }
            val coursewaresMapping = this.coursewaresMapping.filterKeys { unitId -> unitIds.contains(unitId) }
            val unitTexts = this.unitTexts.filter { unitText ->
                unitIds.contains(unitText.unitId)
            }

            // The callback sends taps in the fragment back to selectUnitText, which needs this
            // adapter's unit-keyed map.
            return UnitTextsFragment.newInstance(unitModule, coursewaresMapping, unitTexts) { unitText ->
                selectUnitText(unitText)
            }
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return unitModules[position].name
        }
    }

    override fun onRefresh() {
        loadData()
    }

    fun loadData() {
        // flatMap assigns this.unitModules before fetchUnitTexts runs, because that request reads
        // it; the other three requests run inside zip.
        fetchUnitModules().flatMap { unitModules ->
            this.unitModules = unitModules
            // zip emits once all three requests have succeeded; its "OK" value is ignored because
            // the results are kept in fields.
            Observable.zip(fetchUnitTexts(), fetchCoursewares(), fetchSpeakableRecords(),
                    Function3<ArrayList<UnitText>, ArrayList<Courseware>, ArrayList<SpeakableRecord>, Any> { unitTexts, coursewares, speakableRecords ->
                        this.unitTexts = unitTexts
                        this.coursewares = coursewares
                        this.speakableRecords = speakableRecords
                        "OK"
                    })
        }
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(Action { swipeRefreshLayout.isRefreshing = false })
                .subscribe(Consumer {
                    // Runs on the main thread because of observeOn; errors go to handleError, and
                    // doFinally stops the spinner on both paths.
                    bindPages()
                }, Consumer() { err ->
                    handleError(err)
                })
    }

    fun bindPages() {
        // Rebuilt on every bind from the latest records. For example, records r1 and r2 for
        // courseware 7 become 7 → [r1, r2].
        coursewaresMapping = speakableRecords.groupBy { it.coursewareId }
        countView.setCount(coursewares.size)
        val unitTextCoursewaresMapping: MutableMap<Long, ArrayList<Courseware>> = HashMap()
        // This local list shadows the field and collects only the modules that pass the filter,
        // for the adapter.
        var unitModules = arrayListOf<UnitModule>()
        // Keep only the unit modules whose units share a tag with some courseware
        unitModules.addAll(this.unitModules.filter { unitModule ->
            var hasCourseware = false
            // Maps each tag to the ids of this module's units that carry it. For example, units 1
            // [a, b] and 2 [b] give a → [1] and b → [1, 2].
            val tagUnits = unitModule.units.flatMap { unit ->
                unit.tagList.map { tag -> Pair(tag, unit.id) }
            }.groupBy { it.first }
                    .mapValues { it.value.map { it.second } }

            // For each courseware tag found in tagUnits, the courseware is added to every unit
            // with that tag, so a courseware tagged b lands under units 1 and 2.
            for (courseware: Courseware in coursewares) {
                courseware.tagList.map {
                    tagUnits[it]?.forEach { unitId ->
                        unitTextCoursewaresMapping.getOrPut(unitId, { ArrayList<Courseware>() })
                        // getOrPut has just ensured the list exists, so the !! cannot fail here.
                        unitTextCoursewaresMapping[unitId]!!.add(courseware)
                        hasCourseware = true
                    }
                }
            }
            hasCourseware
        })


        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }

            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageSelected(position: Int) {
                currentPage = position
            }
        })

        // A fresh adapter is set on every bind, and the tabs are taken from its page titles.
        tabLayout.setupWithViewPager(viewPager)
        viewPager.adapter = UnitTextPagerAdapter(supportFragmentManager, unitModules, unitTextCoursewaresMapping, unitTexts, textbook)
        viewPager.adapter?.notifyDataSetChanged()
        // Restores the tab saved by the page listener. After a refresh that leaves fewer pages,
        // ViewPager clamps the index to its range.
        viewPager.setCurrentItem(currentPage)
    }
}
