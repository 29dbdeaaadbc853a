/*
 * Shows a vertical list of coursewares taken from its arguments and reports the tapped one to a
 * callback supplied by the caller. create packs the data into the arguments bundle and sets the
 * callback. onInitialize later unpacks the coursewares and the homework mapping, hands both to a
 * CoursewareAdapter and wires the click listener, which maps the clicked position back into the
 * same coursewares list.
 */
package com.ll100.leaf.ui.teacher_taught

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ll100.bang_talk.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.model.Courseware2 as Courseware
import com.ll100.leaf.model.Courseware as Homework
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import viewbinding.bindView

@app.metadata.Version(R.layout.fragment_teacher_study_grouping) class CoursewareListFragment : BaseFragment() {
  /**
   * Replaced from the arguments in onInitialize. Click positions index into this list, which is
   * the same list passed to the adapter.
   */
  var coursewares: List<Courseware> = ArrayList()
    private set
  val recyclerView: RecyclerView by bindView(R.id.swipe_recycler)
  private var homeworkMapping: Map<Long, List<Homework>> = HashMap()
  lateinit var onItemClicked: (Courseware) -> Unit

  companion object Factory {
    fun create(schoolbook: Schoolbook, textbook: Textbook, coursewares: List<Courseware>, homeworkMapping: Map<Long, List<Homework>>, onItemClicked: (Courseware) -> Unit): CoursewareListFragment {
      val container  = CoursewareListFragment()
      container.arguments = bundleOf(
        "schoolbook" to schoolbook,
        "textbook" to textbook,
        "coursewares" to coursewares,
        "homeworkMapping" to homeworkMapping
      )
      // The callback is not in the arguments, so a fragment recreated by the system has
      // onItemClicked unset and ignores clicks.
      container.onItemClicked = onItemClicked
      return container
    }
  }

  @Throws(AccountInvalidException::class)
  override fun onInitialize() {
    super.onInitialize()
    // Requires the arguments set by create: a fragment built any other way fails on the !! here.
    coursewares = arguments!!.getSerializable("coursewares") as List<Courseware>
    homeworkMapping = arguments!!.getSerializable("homeworkMapping") as Map<Long, List<Homework>>

    val coursewareAdapter = CoursewareAdapter(coursewares, homeworkMapping)
    recyclerView.setAdapter(coursewareAdapter)
    recyclerView.setLayoutManager(LinearLayoutManager(hostActivity()))

    // Position 2 reads coursewares[2], which lines up only because the adapter shows this same
    // list in the same order.
    coursewareAdapter.setOnItemClickListener(BaseQuickAdapter.OnItemClickListener { adapter, view, position ->
      val courseware = coursewares[position]
      if (::onItemClicked.isInitialized) onItemClicked(courseware)
    })
  }
}
