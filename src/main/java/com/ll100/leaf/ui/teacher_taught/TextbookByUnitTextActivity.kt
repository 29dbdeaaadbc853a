/*
 * Loads a textbook's unit modules, unit texts, coursewares and the class's published homeworks,
 * and shows them as one swipeable tab per unit module. A pull-to-refresh runs loadData. It fetches
 * the modules first, then the other three lists together, stores all four in the activity's
 * fields, and on the main thread calls bindViewPager. That method links coursewares to units
 * through shared tags and builds the pager adapter. Each page's fragment gets its slice of that
 * data, and tapping a unit text either opens its courseware or asks which of several to open.
 */
package com.ll100.leaf.ui.teacher_taught

import android.app.AlertDialog
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.MediaItem
import com.ll100.leaf.model.UnitGroup
import com.ll100.leaf.request.CoursewareListRequest
import com.ll100.leaf.request.FetchUnitModulesRequest
import com.ll100.leaf.request.FetchUnitTextsRequest
import com.ll100.leaf.request.TeacherHomeworkListRequest
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function3
import viewbinding.bindView

@app.metadata.Version(R.layout.activity_teacher_study_unit_text)
class TextbookByUnitTextActivity: StudyActivity(), SwipeRefreshLayout.OnRefreshListener {
	val viewPager: ViewPager by bindView(R.id.text_viewpager)
	val tabLayout: TabLayout by bindView(R.id.text_tab_layout)

	/**
	 * Index of the last selected tab, updated by the page listener, so that a rebuilt pager
	 * reopens the same tab after a refresh.
	 */
	var currentPage = 0

	/**
	 * These four lists are replaced as a whole on each successful load and are read only by
	 * bindViewPager.
	 */
	var unitModules = arrayListOf<UnitGroup>()
	var coursewares = arrayListOf<Courseware2>()
	var publishedHomeworks = arrayListOf<Courseware>()
	var unitTexts = arrayListOf<MediaItem>()

	fun fetchUnitModules(): Observable<ArrayList<UnitGroup>> {
		val request = FetchUnitModulesRequest()
		request.useUnitModulesPath()
		request.setSchoolbook(schoolbook.id)
		return this.request(request)
	}

	fun fetchUnitTexts(): Observable<ArrayList<MediaItem>> {
		val request = FetchUnitTextsRequest()
		request.useUnitTextsPath()
		request.setSchoolbook(schoolbook.id)
		return this.request(request)
	}

	/**
	 * Runs on both a user pull and the first automatic load; each call starts a new request chain.
	 */
	override fun onRefresh() {
		loadData()
	}

	override fun onSessionReady(savedInstanceState: Bundle?) {
		super.onSessionReady(savedInstanceState)
		this.setStatusBarColor(ContextCompat.getColor(this, R.color.white))
		swipeRefreshLayout.setOnRefreshListener(this)
		// Posting defers this until the layout has run, so the refresh spinner can be shown before
		// the first load begins.
		swipeRefreshLayout.post {
			swipeRefreshLayout.isRefreshing = true
			onRefresh()
		}
	}

	/**
	 * Needs all four fields to be filled, so it is only called after loadData succeeds.
	 */
	fun bindViewPager() {
		val coursewareIds = coursewares.map { it.id }
		// Keeps only homeworks whose courseware is in this textbook's list. Grouping them by
		// courseware id means the published count is the number of distinct coursewares with
		// homework, not the number of homeworks.
		val homeworks = publishedHomeworks.filter { coursewareIds.contains(it.coursewareId) }
		val groupedHomeworks = homeworks.groupBy { it.coursewareId }
		textbookHeaderView.showPublishedCount(groupedHomeworks.size)
		textbookHeaderView.showTotalCount(coursewares.size)

		val coursewaresMapping = HashMap<Long, ArrayList<Courseware2>>()
		// The filter also fills coursewaresMapping as a side effect. For example, if unit 5 has
		// tag "a" and a courseware is tagged "a", that courseware is added under key 5 and the
		// module is kept. A module where no unit shares a tag with any courseware is left out and
		// gets no tab.
		val showUnitModules = unitModules.filter { unitModule ->
			var exists = false

			val unitModuleTags = unitModule.units.flatMap { unit ->
				unit.tagList.map { Pair(it, unit.id) }
			}

			// A courseware belongs to every unit that shares one of its tags
			val unitModuleTagMapping = unitModuleTags.groupBy({ it.first }, { it.second })
			coursewares.forEach {
				it.tagList.forEach { tag ->
					unitModuleTagMapping[tag]?.forEach { unitId ->
						val courseware2List = coursewaresMapping[unitId] ?: arrayListOf<Courseware2>()
						coursewaresMapping.put(unitId, courseware2List)
						coursewaresMapping[unitId]!!.add(it)

						exists = true
					}
				}
			}

			exists
		}

		viewPager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
			override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

			}

			override fun onPageSelected(position: Int) {
				currentPage = position
			}

			override fun onPageScrollStateChanged(state: Int) {

			}
		})
		// The tabs take their titles from the adapter's getPageTitle once the adapter below is
		// set.
		tabLayout.setupWithViewPager(viewPager)
		viewPager.setAdapter(UnitModulePagerAdapter(supportFragmentManager, showUnitModules, coursewaresMapping, unitTexts, groupedHomeworks))
		viewPager.adapter?.notifyDataSetChanged()
		viewPager.setCurrentItem(currentPage)
	}

	/**
	 * The request asks for at most 400 coursewares for the textbook.
	 */
	fun fetchCoursewares(): Observable<ArrayList<Courseware2>> {
		val request = CoursewareListRequest()
		request.setPath()
		request.setTextbookId(textbook.id)
		request.setLimit(400)
		return this.request(request)
	}

	/**
	 * The three inner requests start only after the unit modules arrive, and zip waits until each
	 * has emitted before storing them. The "OK" value only signals completion. doFinally clears
	 * the spinner after either success or error.
	 */
	fun loadData() {
		fetchUnitModules()
				.flatMap { unitModules ->
					this@TextbookByUnitTextActivity.unitModules = unitModules
					Observable.zip(
							fetchUnitTexts(),
							fetchCoursewares(),
							fetchPublishedHomeworks(),
							Function3 { unitTexts, coursewares, publishedHomeworks ->
								this@TextbookByUnitTextActivity.unitTexts = unitTexts
								this@TextbookByUnitTextActivity.coursewares = coursewares
								this@TextbookByUnitTextActivity.publishedHomeworks = publishedHomeworks
								"OK"
							}
					)
				}
				.observeOn(AndroidSchedulers.mainThread())
				.doFinally({
					swipeRefreshLayout.isRefreshing = false
				})
				.subscribe({
					bindViewPager()
				}, {
					showError(it)
				})
	}

	/**
	 * Homework is filtered by both the current class and the textbook, with the same 400 limit.
	 */
	fun fetchPublishedHomeworks(): Observable<ArrayList<Courseware>> {
		val request = TeacherHomeworkListRequest()
		request.setEndpoint()
		request.setClazzId(clazz.id)
		request.setTextbookId(textbook.id)
		request.setLimit(400)
		return this.request(request)
	}

	inner class UnitModulePagerAdapter(fm: FragmentManager, private val unitModules: List<UnitGroup>, private val coursewaresMapping: Map<Long, ArrayList<Courseware2>>, private val unitTexts: ArrayList<MediaItem>, val homeworkMapping: Map<Long, List<Courseware>>): FragmentStatePagerAdapter(fm) {
		/**
		 * Looks up the coursewares of the text's unit, then keeps those made for this exact text.
		 * A courseware that already has homework is labelled with the suffix, and partitionName is
		 * used in place of name when present.
		 */
		fun openUnitText(unitText: MediaItem) {
			val coursewares = coursewaresMapping.get(unitText.unitId) ?: arrayListOf()

			val coursewareNames = arrayListOf<Pair<Courseware2, String>>()
			coursewares.filter { it.unitTextId == unitText.id }.forEach { courseware ->
				val published = if (homeworkMapping.get(courseware.id) != null) " (已布置)" else ""
				val coursewareName = courseware.partitionName ?: courseware.name
				coursewareNames.add(Pair(courseware, "$coursewareName$published"))
			}

			// A single match opens straight away. Otherwise a list dialog lets the user pick one,
			// with the same homework lookup.
			if (coursewareNames.size == 1) {
				val courseware = coursewareNames.first().first
				val uploadShowHomeworks = homeworkMapping.get(courseware.id) ?: arrayListOf()
				openCourseware(textbook, courseware, schoolbook, uploadShowHomeworks)
			} else {
				val dialog = AlertDialog.Builder(this@TextbookByUnitTextActivity)

				dialog.setItems(coursewareNames.map { it.second }.toTypedArray()) { dialog, which ->
					val courseware = coursewareNames[which].first
					val uploadShowHomeworks = homeworkMapping.get(courseware.id) ?: arrayListOf()
					openCourseware(textbook, courseware, schoolbook, uploadShowHomeworks)
				}.show()
			}
		}

		override fun getCount(): Int {
			return unitModules.size
		}

		/**
		 * Narrows the shared maps to this module's units. For example, for units [3, 4], only
		 * mapping keys 3 and 4, texts of those units, and homeworks of coursewares under those
		 * keys are passed to the page.
		 */
		override fun getItem(position: Int): Fragment {
			val unitModule = unitModules[position]

			val unitIds = unitModule.units.map { it.id }
			val coursewaresMapping = coursewaresMapping.filterKeys { unitIds.contains(it) }
			val unitTexts = unitTexts.filter { unitIds.contains(it.unitId) }

			val coursewareIds = arrayListOf<Long>()
			coursewaresMapping.forEach {
				coursewareIds.addAll(it.value.map { it.id })
			}
			val homeworkMapping = homeworkMapping.filterKeys { coursewareIds.contains(it) }

			// Page data is passed through a new layer of the screen's bucket rather than fragment
			// arguments; each page gets its own layer, so pages don't overwrite each other's entries.
			val store = bucketRegistry.getLayer(bucket.bucketId)
			store.putEntity("unitModule", unitModule)
			store.put("filterUnitTexts", unitTexts)
			store.put("coursewaresMapping", coursewaresMapping)
			store.put("homeworkMapping", homeworkMapping)

			// The callback routes taps on a unit text back to openUnitText, which has access to
			// the activity's textbook and class data.
			return UnitTextFragment.newInstance(store) {
				openUnitText(it)
			}
		}

		override fun getPageTitle(position: Int): CharSequence? {
			return unitModules[position].name
		}

	}

}
