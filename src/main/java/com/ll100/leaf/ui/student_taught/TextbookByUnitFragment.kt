/*
 * Lists the units of one UnitGroup in a vertical RecyclerView, with an adapter built from the
 * values that Factory.create stores. Tapping a courseware calls onItemClick, and the unit the
 * adapter passes is dropped. The scroll listener toggles the host activity's SwipeRefreshLayout,
 * so the host must be a TextbookByUnitActivity. Factory.create must be used, because onViewReady
 * builds nothing until unitModule and onItemClick are set.
 */
package com.ll100.leaf.ui.student_taught

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.CoursewareProgress
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.model.UnitGroup
import viewbinding.bindView

@app.metadata.Version(R.layout.fragment_study_unit_module)
class TextbookByUnitFragment : BaseFragment() {
	lateinit var unitModule: UnitGroup
	lateinit var onItemClick: (Courseware2) -> Unit
	var statByCourseware: Map<Long, CoursewareProgress> = HashMap()
	var coursewaresMapping: HashMap<Long, ArrayList<Courseware2>> = HashMap()

	// Pull-to-refresh is only enabled while the list is scrolled to the top.
	class UnitScrollListener(private val activity: TextbookByUnitActivity) : RecyclerView.OnScrollListener() {
		override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
			// canScrollVertically(-1) is false only at the top, so refresh works only there.
			activity.swipeRefreshLayout.isEnabled = !recyclerView.canScrollVertically(-1)
		}
	}

	val recyclerView: RecyclerView by bindView(R.id.list)

	override fun onViewReady() {
		recyclerView.layoutManager = LinearLayoutManager(getActivity())
		// The cast throws if the host is any other activity.
		recyclerView.addOnScrollListener(UnitScrollListener(getActivity() as TextbookByUnitActivity))
		// A fragment restored by the framework has no factory values, so no adapter is built.
		if (!::unitModule.isInitialized || !::onItemClick.isInitialized) return
		// This wraps onItemClick so the adapter's two-argument callback fits it, ignoring the
		// unit.
		recyclerView.adapter = CoursewareUnitGroupAdapter.create(unitModule.units, { courseware: Courseware2, unit: Unit2 -> onItemClick(courseware) }, statByCourseware, coursewaresMapping, hostActivity())
		(recyclerView.adapter as CoursewareUnitGroupAdapter).notifyDataSetChanged()
	}

	companion object Factory {
		fun create(unitModule: UnitGroup, StatByCourseware: Map<Long, CoursewareProgress>, coursewaresMapping: Map<Long, ArrayList<Courseware2>>, onItemClick: (Courseware2) -> Unit): TextbookByUnitFragment {
			val fragment = TextbookByUnitFragment()
			fragment.unitModule = unitModule
			fragment.statByCourseware = StatByCourseware
			// The cast throws unless the caller passes an actual HashMap.
			fragment.coursewaresMapping = coursewaresMapping as HashMap<Long, ArrayList<Courseware2>>
			fragment.onItemClick = onItemClick
			return fragment
		}
	}
}
