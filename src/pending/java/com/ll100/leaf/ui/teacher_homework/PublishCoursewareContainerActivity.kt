/*
 * Lets a teacher pick coursewares across three tabbed pages and returns the selection to the
 * caller. On creation it reads the prior selection and the teacherships from the intent extras and
 * requests a schoolbook for the first teachership. It then restores the remembered unit module and
 * unit from the unit cache and builds the pager, so the pages exist only after the schoolbook
 * arrives. Results from other screens replace the selection, refresh the time summary and are
 * forwarded to the visible page. Submitting stores the unit chosen on the first page under a
 * schoolbook key and a subject key, then finishes with the selection and subject id.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager

import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.UnitCache
import com.ll100.leaf.v3.request.TeachershipCoursewareRequest
import com.ll100.leaf.v3.model.ChoseCourseware
import com.ll100.leaf.v3.model.Clazz
import com.ll100.leaf.v3.model.Courseware
import com.ll100.leaf.v3.model.Schoolbook
import com.ll100.leaf.v3.model.Teachership
import com.ll100.leaf.ui.common.testable.disposeBy
import f.b

@c.k.a.a_2(R.layout.activity_teacher_workathon_selection_container)
class PublishCoursewareContainerActivity : BaseActivity() {


	val tablayout: TabLayout by b(R.id.teacher_homework_tab_layout)
	val viewPager: ViewPager by b(R.id.teacher_homework_publish_view_pager)
	val coursewareTimeTextView: TextView by b(R.id.courseware_detail_text)
	val coursewareSelectedButton: MaterialButton by b(R.id.courseware_selected_button)

	/**
	 * Taken from the first teachership in initView, passed to every page and returned in the
	 * result.
	 */
	private var subjectId: Long = 0
	/**
	 * Restored from the cache before the pager is built and read back from the first page on
	 * submit; null means no remembered unit.
	 */
	private var unitModuleId : Long? = null

	private var unitId: Long? = null
	private var teacherships : List<Teachership> = mutableListOf()
	/**
	 * The shared selection: replaced whole from intent or result data and handed to each page when
	 * it is created; only this class can reassign it.
	 */
	var choseCoursewares = ArrayList<ChoseCourseware>()
		private set
	private var schoolbook: Schoolbook? = null
	lateinit var clazz: Clazz

	private val coursewares = ArrayList<Courseware>()



	companion object {
		fun getRequestCode(): Int {
			return requestCode
		}

		private var requestCode = 101
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Only a result code equal to getRequestCode() is handled; data must then be non-null and
		// carry the list under "choseCoursewares".
		if (resultCode == getRequestCode()) {
			choseCoursewares = data!!.getSerializableExtra("choseCoursewares") as ArrayList<ChoseCourseware>
			refreshSummary(choseCoursewares)
			// The page at the current position must implement OnCoursewareSelected, otherwise this
			// cast throws.
			val fragment: OnCoursewareSelected = viewPager.adapter?.instantiateItem(viewPager, viewPager.currentItem) as OnCoursewareSelected
			fragment.onCoursewareSelected(choseCoursewares)
		}
	}

	override fun onBackPressed() {
		// A non-empty selection gets a prompt warning that the chosen courseware data is lost on
		// exit, and the default back action is deferred to that prompt.
		if (choseCoursewares.isNotEmpty()) {

			promptDialog("", "退出后所选课件数据将丢失", "", "")
					.c({it == 0})
					.b({ super.onBackPressed() })
					.c().disposeBy(disposeBag())
		} else {
			super.onBackPressed()
		}
	}

	override fun initView(savedInstanceState: Bundle?) {
		val colorStatus = ContextCompat.getColor(this, R.color.white)
		applyStatusBarColor(colorStatus)

		// Extras are required, and "teacherships" must be non-empty because first() throws on an
		// empty list.
		val extras = intent.extras!!

		val intentChoseCoursewares  = extras.getSerializable("choseCoursewares")
		// A missing or mistyped "choseCoursewares" extra yields an empty selection.
		this.choseCoursewares = intentChoseCoursewares as? ArrayList<ChoseCourseware> ?: ArrayList()
		this.coursewares.addAll(choseCoursewares.map { it.courseware })

		teacherships = extras.getSerializable("teacherships") as ArrayList<Teachership>
		val teachership = teacherships.first()
		clazz = teachership.clazz
		subjectId = teachership.subjectId

		// The summary is shown before the schoolbook response arrives.
		refreshSummary(choseCoursewares)

		// The schoolbook must be stored before refreshUnitCache runs, since both the cache key and
		// the pages depend on it; failures go to handleError.
		loadSchoolbook(teachership)
				.a(d.a.n.c.a_2.a())
				.a({
					setSchoolbook(it)
					refreshUnitCache()
				}) { e -> handleError(e) }


		coursewareSelectedButton.setOnClickListener {
			submit()
		}

	}

	fun setSchoolbook(schoolbook: Schoolbook) {
		this.schoolbook = schoolbook
	}

	private fun setupViewPager() {
		val pagerAdapter = CoursewarePagerAdapter(supportFragmentManager, schoolbook, clazz, subjectId)
		viewPager.adapter = pagerAdapter
		// With three pages, a limit of 3 keeps every page alive, so the selection page and the
		// visible page can be fetched at any time.
		viewPager.offscreenPageLimit = 3
		pagerAdapter.notifyDataSetChanged()
		tablayout.setupWithViewPager(viewPager)
	}


	inner class CoursewarePagerAdapter(fm: FragmentManager, private val schoolbook: Schoolbook?, private val clazz: Clazz, private val subjectId: Long): androidx.fragment.app.o(fm) {

		override fun getItem(position: Int): Fragment {
			return when (position) {
				// The schoolbook is non-null here because refreshUnitCache returns before
				// setupViewPager when it is null.
				0 -> UnitModuleFragment.newInstance(clazz, schoolbook!!,  unitModuleId,  unitId, choseCoursewares, subjectId)
				1 -> CoursewareDetailFragment.newInstance(clazz, schoolbook!!, choseCoursewares, subjectId)
				else -> CoursewareListFragment.newInstance(clazz, schoolbook!!, choseCoursewares, subjectId)
			}
		}

		override fun getCount(): Int {
			return 3
		}

		override fun getPageTitle(position: Int): CharSequence? {
			return when (position) {
				0 -> ""
				1 -> ""
				else -> ""
			}
		}
	}

	private fun refreshUnitCache() {
		// Without a schoolbook an error is shown and the pager is never built.
		if (schoolbook == null) return showError(LeafException("暂无可用教材"))
		// A cache miss clears both ids, so the first page opens with no preselected unit.
		val unitCache = cacheManager().unitCaches().get(schoolbook!!.toCacheKey())

		if (unitCache != null) {
			unitModuleId = unitCache.unitModuleId
			unitId = unitCache.unitId
		} else {
			unitModuleId = null
			unitId = null
		}

		setupViewPager()
	}

	fun finishWithChoseCoursewares() {
		val intent = Intent()
		intent.putExtra("choseCoursewares", choseCoursewares)
		intent.putExtra("subjectId", subjectId)
		// The result code is PublishMainActivity.getRequestCode(), not this activity's code.
		setResult(PublishMainActivity.getRequestCode(), intent)
		finish()
	}

	fun getUnitModuleIdValue(): Long? {
		return unitModuleId
	}

	fun getUnitId(): Long? {
		return unitId
	}

	fun submit() {
		// An empty selection shows a message and keeps the screen open.
		if (choseCoursewares.isEmpty()) return showMessage("")
		// Position 0 is the unit module page; if it is not a UnitModuleFragment, both ids become
		// null and nothing is cached.
		val currentFragment = viewPager.adapter?.instantiateItem(viewPager, 0) as? UnitModuleFragment
		unitModuleId = currentFragment?.getSelectedUnitModuleId()
		unitId = currentFragment?.getSelectedUnitId()

		// Remember the chosen unit both per schoolbook and per subject
		if (schoolbook != null && unitId != null && unitModuleId != null) {
			val schoolbookCacheKey = UnitCache(schoolbook!!.id, unitModuleId!!, unitId!!)
			cacheManager().unitCaches().put(schoolbook!!.toCacheKey(), schoolbookCacheKey)
			// The subject key lets a later schoolbook of the same subject find the unit, e.g.
			// subjectId 7 gives "SUBJECT-7".
			cacheManager().unitCaches().put("SUBJECT-" + subjectId, schoolbookCacheKey)
		}
		finishWithChoseCoursewares()
	}


	fun loadSchoolbook(teachership: Teachership): d.a.e_2<Schoolbook> {
		val request = TeachershipCoursewareRequest()
		request.prepare()
		request.setTeachership(teachership)
		return sendRequest(request)
	}

	fun refreshSummary(choseCoursewares: ArrayList<ChoseCourseware>) {
		// Each item counts its partition's estimate when present, else its courseware's; e.g. 45
		// and 80 give 125, split into hours 2 and minutes 5.
		val totalTime = choseCoursewares.sumBy { it.partition?.estimateTime ?: it.courseware.estimateTime }
		val hours = totalTime / 60
		val minutes = totalTime % 60
		coursewareTimeTextView.text = "${choseCoursewares.size}${hours}${minutes}"
	}

}
