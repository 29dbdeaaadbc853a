/*
 * Lets a teacher pick coursewares for a textbook by loading the course's coursewares and the
 * class's homework list together, then showing either one unit's list or a tabbed pager of unit
 * groups. onSessionReady reads filterUnit and unitModules from the intent and starts a refresh.
 * loadData zips both requests, stores the results in the lateinit fields and then calls
 * refreshContent, which builds the adapters from them. Picks made in the single-unit list replace
 * choseCoursewares, and the current selection goes back to the caller on back press.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.CoursewareEntry
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.model.UnitGroup
import com.ll100.leaf.request.CoursewareListRequest
import com.ll100.leaf.request.TeacherHomeworkListRequest
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction

@Version(R.layout.activity_publish_unit_text)
class PublishTextbookUnitTextActivity : TextbookCoursewareActivity(), SwipeRefreshLayout.OnRefreshListener {
  /**
   * Assigned only inside loadData's zip, so refreshContent must not run before the first
   * successful load or these lateinit fields throw.
   */
  lateinit var coursewares: List<Courseware2>
  lateinit var homeworks: List<Courseware>

  private var unitModules = mutableListOf<UnitGroup>()

  /**
   * When set, both requests are narrowed to this unit's tags and the screen shows only this unit
   * instead of the tabbed groups.
   */
  private var filterUnit: Unit2? = null

  override fun onRefresh() {
    loadData()
  }

  fun refreshContent() {
    // Stops the spinner whichever branch runs; the error path stops it separately.
    swipeRefreshLayout.isRefreshing = false

    val choseCoursewaresWithoutScore = choseCoursewares.map { it.courseware }
    filterUnit?.let {
      val units = arrayListOf(it)
      recycleContainerView.visibility = View.VISIBLE
      containerLayout.visibility = View.GONE
      // All loaded coursewares go under this one unit's id, because the requests were already
      // filtered by its tags.
      recycler.adapter = PublishUnitAdapter(units, schoolbook, textbook, mutableMapOf<Long, List<Courseware2>>(it.id to coursewares), homeworks, choseCoursewares, this) {
        choseCoursewares = it
        updateChosenSummary(choseCoursewares)
      }
    } ?: let {
      recycleContainerView.visibility = View.GONE
      containerLayout.visibility = View.VISIBLE
      tabLayout.setupWithViewPager(viewPager)

      val coursewaresMapping = hashMapOf<Long, ArrayList<Courseware2>>()
      val displayUnitModules = mutableListOf<UnitGroup>()

      // Matching is by shared tag. For example, if unit 7 has tag "a" and unit 8 has tags "a" and
      // "b", a courseware tagged "a" is added under both 7 and 8. A courseware tagged "a" and "b"
      // is added to unit 8 twice, once per shared tag.
      unitModules.forEach { unitModule ->
        val unitMapping = unitModule.units.flatMap { unit ->
          unit.tagList.map { tag -> Pair(tag, unit.id) }
        }

        // each tag points to the ids of the units that carry it
        val tagToUnitMapping = mutableMapOf<String, MutableList<Long>>()
        unitMapping.forEach { (tag, unitId) ->
          tagToUnitMapping.getOrPut(tag) { ArrayList() }.add(unitId)
        }

        // a module is shown only if some courseware shares a tag with one of its units
        var isVisibleUnitModule = false
        coursewares.forEach { co ->
          co.tagList.forEach { tag ->
            if (tagToUnitMapping.containsKey(tag)) {
              tagToUnitMapping[tag]!!.forEach { unitId ->
                if (!coursewaresMapping.containsKey(unitId)) {
                  coursewaresMapping[unitId] = ArrayList<Courseware2>()
                }
                coursewaresMapping[unitId]!!.add(co)

                isVisibleUnitModule = true
              }
            }
          }
        }
        if (isVisibleUnitModule) {
          displayUnitModules.add(unitModule)
        }
      }

      // Only groups with at least one matched courseware become tabs. The same coursewaresMapping,
      // built across all groups, is handed to every page.
      viewPager.adapter = UnitPagerAdapter(supportFragmentManager, schoolbook, textbook, homeworks, choseCoursewares, displayUnitModules, coursewaresMapping)
      viewPager.adapter?.notifyDataSetChanged()
    }
  }

  fun loadData() {
    val requestCoursewareObs = createCoursewaresRequest()
    val findHomeworkObs = createHomeworksRequest()

    // zip waits for both requests and emits one item. The returned string is ignored; its only job
    // is to store both lists before refreshContent runs on the main thread. If either request
    // fails, the error branch runs instead.
    Observable.zip(requestCoursewareObs, findHomeworkObs, BiFunction { coursewares: List<Courseware2>, homeworks: List<Courseware> ->
      this@PublishTextbookUnitTextActivity.coursewares = coursewares
      this@PublishTextbookUnitTextActivity.homeworks = homeworks
      return@BiFunction ""
    }).observeOn(AndroidSchedulers.mainThread()).subscribe({
      refreshContent()
    }, {
      swipeRefreshLayout.isRefreshing = false
      showError(it)
    })
  }

  fun createCoursewaresRequest(): Observable<ArrayList<Courseware2>> {
    return request(CoursewareListRequest().apply {
      setPath()
      setFilter(this@PublishTextbookUnitTextActivity.filter)
      setTagList(filterUnit?.tagList)
      setTextbookId(textbook.id)
      // Each request asks for at most 400 items.
      setLimit(400)
    })
  }

  fun createHomeworksRequest(): Observable<ArrayList<Courseware>> {
    return request(TeacherHomeworkListRequest().apply {
      setEndpoint()
      setClazzId(this@PublishTextbookUnitTextActivity.clazz.id)
      setFilter(this@PublishTextbookUnitTextActivity.filter)
      setTagList(filterUnit?.tagList)
      setTextbookId(textbook.id)
      setLimit(400)
    })
  }

  override fun onSessionReady(savedInstanceState: Bundle?) {
    super.onSessionReady(savedInstanceState)

    setToolbarTitle("选择课件")
    setStatusBarColor(ContextCompat.getColor(this, R.color.white))
    filterUnit = intent.getSerializableExtra("filterUnit") as? Unit2
    // A missing or non-list extra falls back to an empty list, which leaves the pager with no
    // tabs.
    unitModules = (intent.getSerializableExtra("unitModules") as? MutableList<UnitGroup>) ?: mutableListOf()

    swipeRefreshLayout.setOnRefreshListener(this)
    // Posting defers showing the spinner and the first load until the view is attached.
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      onRefresh()
    }
    updateChosenSummary(choseCoursewares)
  }

  override fun onBackPressed() {
    val mIntent = Intent()
    mIntent.putExtra("choseCoursewares", choseCoursewares)
    // Uses the container activity's own result code rather than RESULT_OK, so the caller must
    // check for that code.
    setResult(PublishCoursewareContainerActivity.choseCoursewaresResultCode, mIntent)
    super.onBackPressed()
  }

  /**
   * One page per displayed unit group, titled with the group's name. Each page gets its data
   * through the constructor rather than from the activity's fields.
   */
  inner class UnitPagerAdapter(
    fm: FragmentManager,
    private val schoolbook: Schoolbook,
    private val textbook: Textbook,
    private val homeworks: List<Courseware>,
    private val choseCoursewares: ArrayList<CoursewareEntry>,
    private val displayUnitModules: List<UnitGroup>,
    private val coursewaresMapping: Map<Long, ArrayList<Courseware2>>
  ) : FragmentPagerAdapter(fm) {
    override fun getCount(): Int {
      return displayUnitModules.size
    }

    override fun getItem(position: Int): Fragment {
      return PublishUnitFragment.create(displayUnitModules[position], schoolbook, textbook, homeworks, choseCoursewares, coursewaresMapping)
    }

    override fun getPageTitle(position: Int): CharSequence? {
      return displayUnitModules[position].name
    }
  }
}
