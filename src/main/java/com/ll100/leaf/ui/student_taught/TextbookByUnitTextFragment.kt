package com.ll100.leaf.ui.student_taught

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.CoursewareProgress
import com.ll100.leaf.model.MediaItem
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.model.UnitGroup
import viewbinding.bindView

@app.metadata.Version(R.layout.fragment_study_unit_module)
class TextbookByUnitTextFragment : BaseFragment() {
	lateinit var unitModule: UnitGroup
	lateinit var onItemClick: (MediaItem) -> Unit

	// Pull-to-refresh is only enabled while the list is scrolled to the top.
	class UnitTextScrollListener(private val activity: TextbookByUnitTextActivity) : RecyclerView.OnScrollListener() {
		override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
			activity.swipeRefreshLayout.isEnabled = !recyclerView.canScrollVertically(-1)
		}
	}

	var coursewaresMapping: HashMap<Long, ArrayList<Courseware2>> = HashMap()
	var unitTexts: List<MediaItem> = ArrayList()
	var statByCoursewareMapping: Map<Long, List<CoursewareProgress>> = HashMap()

	val recyclerView: RecyclerView by bindView(R.id.list)

	override fun onViewReady() {
		recyclerView.layoutManager = LinearLayoutManager(getActivity())
		// The host must be a TextbookByUnitTextActivity, otherwise the cast throws as the view is
		// prepared.
		recyclerView.addOnScrollListener(UnitTextScrollListener(getActivity() as TextbookByUnitTextActivity))
		// A fragment the framework rebuilds reads the factory values back from its arguments and
		// hands taps to the pager its host shows.
		if (!::unitModule.isInitialized) {
			unitModule = arguments!!.getSerializable("unitModule") as UnitGroup
			coursewaresMapping = arguments!!.getSerializable("coursewaresMapping") as HashMap<Long, ArrayList<Courseware2>>
			unitTexts = arguments!!.getSerializable("unitTexts") as List<MediaItem>
			statByCoursewareMapping = arguments!!.getSerializable("statByCoursewareMapping") as Map<Long, List<CoursewareProgress>>
			onItemClick = { ((getActivity() as TextbookByUnitTextActivity).viewPager.adapter as? TextbookByUnitTextActivity.UnitPagerAdapter)?.onUnitTextSelected(it) }
		}
		// Clicks pass only the media item on; the unit is ignored.
		recyclerView.adapter = UnitTextGroupAdapter.create(unitModule.units.toMutableList(), { unitText: MediaItem, unit: Unit2 -> onItemClick(unitText) }, unitTexts, hostActivity(), coursewaresMapping, statByCoursewareMapping)
		(recyclerView.adapter as UnitTextGroupAdapter).notifyDataSetChanged()
	}

	companion object Factory {
		/**
		 * Use this instead of the constructor: onItemClick and unitModule are lateinit and are
		 * set here, the values kept in the arguments too. coursewaresMapping must be a HashMap
		 * because of the cast below.
		 */
		fun create(unitModule: UnitGroup, coursewaresMapping: Map<Long, ArrayList<Courseware2>>, unitTexts: List<MediaItem>, statByCoursewareMapping: Map<Long, List<CoursewareProgress>>, onItemClick: (MediaItem) -> Unit): TextbookByUnitTextFragment {
			val fragment = TextbookByUnitTextFragment()
			fragment.unitModule = unitModule
			fragment.coursewaresMapping = coursewaresMapping as HashMap<Long, ArrayList<Courseware2>>
			fragment.unitTexts = unitTexts
			fragment.onItemClick = onItemClick
			fragment.statByCoursewareMapping = statByCoursewareMapping
			fragment.arguments = bundleOf("unitModule" to unitModule, "coursewaresMapping" to coursewaresMapping, "unitTexts" to unitTexts, "statByCoursewareMapping" to statByCoursewareMapping)
			return fragment
		}
	}
}
