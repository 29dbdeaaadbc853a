/*
 * Shows the coursewares of one textbook as a list inside TextbookCoursewareActivity. newInstance
 * packs the schoolbook, textbook and three lists into the arguments bundle, and onInitialize
 * unpacks them into local lists. onInitialize then hands those lists to a
 * TeacherCoursewareAdapter, whose selection callback writes the chosen entries back to the host
 * activity and refreshes its summary. A scroll listener lets the host's swipe-to-refresh act only
 * when the list is at its top.
 */
package com.ll100.leaf.ui.teacher_workout

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.CoursewareEntry
import com.ll100.leaf.model.Courseware as Homework
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import viewbinding.bindView
import java.io.Serializable

@Version(R.layout.fragment_publish_unit_recyle)
class PublishTextbookFragment2 : BaseFragment() {

  private val recyclerDelegate = bindView<RecyclerView>(R.id.swipe_recycler)
  val recycler by recyclerDelegate

  /**
   * Local copies of the argument lists. They are cleared before refilling, so calling onInitialize
   * again does not duplicate entries.
   */
  private var homeworks = mutableListOf<Homework>()
  private var coursewares = mutableListOf<Courseware2>()
  private var choseCoursewares = arrayListOf<CoursewareEntry>()

  lateinit var schoolbook: Schoolbook
  lateinit var textbook: Textbook

  override fun onInitialize() {
    super.onInitialize()
    // Schoolbook and textbook are required; a missing argument throws.
    schoolbook = arguments!!.getSerializable("schoolbook") as Schoolbook
    textbook = arguments!!.getSerializable("textbook") as Textbook

    homeworks.clear()
    // as? with a fallback turns a missing or mistyped argument into an empty list. The element
    // type is not checked at runtime.
    homeworks.addAll(arguments!!.getSerializable("homeworks") as? List<Homework> ?: ArrayList())
    choseCoursewares.clear()
    choseCoursewares.addAll(arguments!!.getSerializable("choseCoursewares") as? List<CoursewareEntry> ?: ArrayList())
    coursewares.clear()
    coursewares.addAll(arguments!!.getSerializable("coursewares") as? List<Courseware2> ?: ArrayList())

    // The host must be a TextbookCoursewareActivity, or this cast throws.
    val activity = activity as TextbookCoursewareActivity
    // On each selection change, the callback replaces the activity's chosen list and then redraws
    // its summary from it.
    recycler.adapter = TeacherCoursewareAdapter(schoolbook, textbook, coursewares, homeworks, activity, {
      activity.choseCoursewares = it
      activity.updateChosenSummary(activity.choseCoursewares)
    })

    recycler.layoutManager = LinearLayoutManager(baseActivity())
    recycler.adapter!!.notifyDataSetChanged()
    recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // canScrollVertically(-1) is false only at the top, so pull-to-refresh works there and
        // nowhere else.
        activity.swipeRefreshLayout.isEnabled = !recyclerView.canScrollVertically(-1)
      }
    })
  }

  companion object {
    fun newInstance(schoolbook: Schoolbook, textbook: Textbook, homeworks: List<Homework>, choseCoursewares:ArrayList<CoursewareEntry>, coursewares:List<Courseware2>): PublishTextbookFragment2 {
      return PublishTextbookFragment2().apply {
        arguments = bundleOf(
            "schoolbook" to schoolbook, "textbook" to textbook, "homeworks" to homeworks as Serializable, "choseCoursewares" to choseCoursewares, "coursewares" to coursewares as Serializable
        )
      }
    }
  }
}
