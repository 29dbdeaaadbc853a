/*
 * Shows the units of a textbook unit group that have courseware entries, so a teacher can choose
 * coursewares to publish. newInstance packs the unit group, schoolbook, textbook, homeworks,
 * chosen coursewares and the courseware mapping into the fragment arguments. onInitialize unpacks
 * them and filters the units to the mapping's keys. It then hands everything to a
 * TeacherUnitAdapter. The fragment must be created through newInstance and hosted by
 * TextbookCoursewareActivity. Each new selection from the adapter is stored on that activity,
 * which then refreshes its chosen summary. A scroll listener on the list also drives the
 * activity's pull-to-refresh, enabling it only at the top of the list.
 */
package com.ll100.leaf.ui.teacher_workout

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_talk.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.model.Courseware2 as Courseware
import com.ll100.leaf.model.CoursewareEntry
import com.ll100.leaf.model.Courseware as Homework
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.UnitGroup as UnitModule
import java.io.Serializable
import app.metadata.Version
import viewbinding.bindView

@Version(R.layout.fragment_publish_unit_recyle)
class PublishTextbookFragment : BaseFragment() {
    val recycler: RecyclerView by bindView<RecyclerView>(R.id.swipe_recycler)

    lateinit var unitModule: UnitModule
    lateinit var schoolbook: Schoolbook
    lateinit var textbook: Textbook
    private val homeworks: MutableList<Homework> = mutableListOf()
    private val choseCoursewares: ArrayList<CoursewareEntry> = arrayListOf()
    private var coursewaresMapping: MutableMap<Long, List<Courseware>> = hashMapOf()

    @Throws(AccountInvalidException::class)
    override fun onInitialize() {
        super.onInitialize()
        // arguments!! throws when the fragment was not built by newInstance.
        unitModule = arguments!!.getSerializable("unitModule") as UnitModule
        val units = unitModule.units

        schoolbook = arguments!!.getSerializable("schoolbook") as Schoolbook
        textbook = arguments!!.getSerializable("textbook") as Textbook

        // Cleared before refilling so a repeated onInitialize does not duplicate entries.
        homeworks.clear()
        // A missing or non-list value falls back to an empty list. The coursewaresMapping cast
        // below has no fallback and throws when that value is absent.
        homeworks.addAll(arguments!!.getSerializable("homeworks") as? List<Homework> ?: listOf())

        choseCoursewares.clear()
        choseCoursewares.addAll(arguments!!.getSerializable("choseCoursewares") as? List<CoursewareEntry> ?: listOf())

        coursewaresMapping = arguments!!.getSerializable("coursewaresMapping") as MutableMap<Long, List<Courseware>>

        // The fragment must be hosted by a TextbookCoursewareActivity, otherwise this cast
        // throws.
        val activity = activity as TextbookCoursewareActivity

        // Only show the units that have coursewares
        val ids = coursewaresMapping.entries.map { it.key }
        // For example, mapping keys {4, 7} and units with ids 3, 4 and 7 leave units 4 and 7, in
        // their original order.
        val filterUnits = units.filter { ids.contains(it.id) }

        // The callback receives the complete new chosen list and replaces the activity's copy
        // before the summary is rebuilt from it.
        recycler.adapter = TeacherUnitAdapter(filterUnits, schoolbook, textbook, coursewaresMapping, arrayListOf(), homeworks, choseCoursewares, activity) {
            activity.choseCoursewares = it
            activity.updateChosenSummary(activity.choseCoursewares)
        }
        recycler.layoutManager = LinearLayoutManager(userBaseActivity)
        recycler.adapter!!.notifyDataSetChanged()
        recycler.addOnScrollListener(RecyclerScrollListener(activity))
    }

    // Enables pull-to-refresh only while the list is scrolled to the top
    class RecyclerScrollListener(val activity: TextbookCoursewareActivity) : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // canScrollVertically(-1) is false only when nothing lies above, so refresh is on
            // exactly at the top.
            activity.swipeRefreshLayout.isEnabled = !recyclerView.canScrollVertically(-1)
        }
    }

    companion object {
        /**
         * Both lists and the map must be Serializable at runtime for the bundle. The casts only
         * satisfy the compiler.
         */
        fun newInstance(unitModule: UnitModule, schoolbook: Schoolbook, textbook: Textbook, homeworks: List<Homework>, choseCoursewares: ArrayList<CoursewareEntry>, coursewaresMapping: Map<Long, ArrayList<Courseware>>): PublishTextbookFragment {
            val fragment = PublishTextbookFragment()

            fragment.arguments = bundleOf(
                "unitModule" to unitModule,
                "schoolbook" to schoolbook,
                "textbook" to textbook,
                "homeworks" to homeworks as Serializable,
                "choseCoursewares" to choseCoursewares,
                "coursewaresMapping" to coursewaresMapping as Serializable
            )

            return fragment
        }
    }
}
