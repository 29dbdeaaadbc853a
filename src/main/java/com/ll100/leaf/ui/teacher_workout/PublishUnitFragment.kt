package com.ll100.leaf.ui.teacher_workout

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Courseware2 as Courseware
import com.ll100.leaf.model.CoursewareEntry
import com.ll100.leaf.model.Courseware as Homework
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.UnitGroup as UnitModule
import com.ll100.leaf.ui.common.BaseFragment
import app.metadata.Version
import viewbinding.bindView
import java.io.Serializable

@Version(R.layout.fragment_publish_unit_recyle)
class PublishUnitFragment : BaseFragment() {
    val recycler: RecyclerView by bindView(R.id.swipe_recycler)
    lateinit var schoolbook: Schoolbook
    lateinit var unitModule: UnitModule
    lateinit var textbook: Textbook
    private val homeworks: MutableList<Homework> = ArrayList()
    private val choseCoursewares: ArrayList<CoursewareEntry> = ArrayList()
    private var coursewaresMapping: MutableMap<Long, List<Courseware>> = HashMap()

    override fun onInitialize() {
        super.onInitialize()
        unitModule = arguments!!.getSerializable("unitModule") as UnitModule
        val units = unitModule.units
        schoolbook = arguments!!.getSerializable("schoolbook") as Schoolbook

        textbook = arguments!!.getSerializable("textbook") as Textbook

        // The lists are cleared and refilled in place, so onInitialize running again does not
        // duplicate entries.
        homeworks.clear()
        // A missing or wrongly typed argument falls back to an empty list instead of failing.
        homeworks.addAll(arguments!!.getSerializable("homeworks") as? List<Homework> ?: ArrayList())

        choseCoursewares.clear()
        choseCoursewares.addAll(arguments!!.getSerializable("choseCoursewares") as? List<CoursewareEntry> ?: ArrayList())

        // Unlike homeworks and choseCoursewares, a missing mapping is not defaulted here, so the
        // cast fails if the argument is absent.
        coursewaresMapping = arguments!!.getSerializable("coursewaresMapping") as MutableMap<Long, List<Courseware>>

        // This fragment must be hosted by a TextbookCoursewareActivity, or this cast throws.
        val activity = activity as TextbookCoursewareActivity

        // Only units that have coursewares in the mapping are listed
        val unitIds = coursewaresMapping.map { it.key }
        // Units are kept in the order of unitModule.units; ids absent from the mapping are
        // dropped, so an empty mapping gives an empty list.
        val userUnits = units.filter { unitIds.contains(it.id) }

        // On each change the activity's selection is replaced, then the summary is rebuilt from
        // what the activity holds.
        recycler.adapter = PublishUnitAdapter(userUnits, schoolbook, textbook, coursewaresMapping, homeworks, choseCoursewares, activity) {
            activity.choseCoursewares = it
            activity.updateChosenSummary(activity.choseCoursewares)
        }

        recycler.layoutManager = LinearLayoutManager(baseActivity())
        recycler.adapter!!.notifyDataSetChanged()

        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Pull-to-refresh is only enabled while the list is at its top
                activity.swipeRefreshLayout.isEnabled = !recyclerView.canScrollVertically(-1)
            }
        })
    }

    companion object Factory {

        fun create(
                unitModule: UnitModule,
                schoolbook: Schoolbook,
                textbook: Textbook,
                homeworks: List<Homework>,
                choseCoursewares: ArrayList<CoursewareEntry>,
                coursewaresMapping: Map<Long, ArrayList<Courseware>>
        ) : PublishUnitFragment {
            val unitFragment = PublishUnitFragment()
            // homeworks and the mapping are cast to Serializable so bundleOf stores them as
            // serializable values; onInitialize reads them back under the same keys.
            unitFragment.arguments = bundleOf("unitModule" to unitModule, "schoolbook" to schoolbook, "textbook" to textbook, "homeworks" to homeworks as Serializable, "choseCoursewares" to choseCoursewares, "coursewaresMapping" to coursewaresMapping as Serializable)
            return unitFragment
        }
    }
}
