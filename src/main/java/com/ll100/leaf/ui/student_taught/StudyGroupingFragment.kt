/*
 * Lists the coursewares passed in through its arguments, together with their progress entries, and
 * reports a tapped courseware to a callback. create builds the fragment and stores its data in an
 * argument bundle. onInitialize reads the data back, builds the list adapter from it and wires
 * clicks. Both click positions and the adapter use the same coursewares list.
 */
package com.ll100.leaf.ui.student_taught

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Courseware2 as Courseware
import com.ll100.leaf.model.CoursewareProgress as StatByCourseware
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.BaseFragment
import viewbinding.bindView

@app.metadata.Version(R.layout.fragment_study_grouping)
class StudyGroupingFragment : BaseFragment() {

    val recyclerView: RecyclerView by bindView(R.id.swipe_recycler)
    lateinit var onItemClicked: (whichCourseware: Courseware) -> Unit
    /**
     * Starts empty and is replaced from the arguments in onInitialize; only this class can assign
     * it.
     */
    var coursewares: List<Courseware> = ArrayList()
        private set
    private var answerSheetMapping: Map<Long, StatByCourseware> = HashMap()

    override fun onInitialize() {
        super.onInitialize()
        // Arguments must have been set, as create does, or this throws. The unchecked casts rely
        // on create storing exactly these types under these keys.
        coursewares = arguments!!.getSerializable("coursewares") as List<Courseware>
        answerSheetMapping = arguments!!.getSerializable("answerSheetMapping") as Map<Long, StatByCourseware>

        val coursewareListAdapter = CoursewareListAdapter(coursewares, answerSheetMapping)

        recyclerView.adapter = coursewareListAdapter
        recyclerView.layoutManager = LinearLayoutManager(baseActivity())

        // position indexes coursewares, which is the same list the adapter displays.
        coursewareListAdapter.setOnItemClickListener { _, _, position ->
            val clickCourseware = coursewares[position]
            // The check avoids an UninitializedPropertyAccessException when no callback was
            // assigned.
            if (::onItemClicked.isInitialized) onItemClicked.invoke(clickCourseware)
        }
    }

    companion object StudyGroupingFactory {
        fun create(schoolbook: Schoolbook, textbook: Textbook, coursewares: List<Courseware>, answerSheetMapping: Map<Long, StatByCourseware>, onItemClicked: (whichCourseware: Courseware) -> Unit): StudyGroupingFragment {
            val fragment = StudyGroupingFragment()
            // bundleOf stores these values as Serializable entries, so the lists, the map and the
            // model objects passed in must be Serializable for the casts in onInitialize to hold.
            fragment.arguments = bundleOf(
                    "schoolbook" to schoolbook,
                    "textbook" to textbook,
                    "coursewares" to coursewares,
                    "answerSheetMapping" to answerSheetMapping
            )
            // onItemClicked is set only on this instance and is not in the arguments; a fragment
            // recreated by the system without passing through create() ignores clicks.
            fragment.onItemClicked = onItemClicked
            return fragment
        }
    }
}
