/*
 * Lists the textbooks of one schoolbook, grouped by teacher grouping, for choosing coursewares to
 * publish to a class. onViewReady reads the class, schoolbook, chosen coursewares and subject id
 * from the arguments, then starts a refresh that fetches the textbooks and builds a new adapter.
 * Tapping the schoolbook header opens a picker, and a RESULT_OK answer swaps the schoolbook and
 * reloads. The chosen-courseware list is a single instance that is handed to the adapter and to
 * the screens opened from it, and onSelected updates it in place.
 */
package com.ll100.leaf.ui.teacher_workout

import android.app.Activity
import android.content.Intent
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.courseware.SchoolbookV3Activity
import com.ll100.leaf.model.CoursewareEntry as ChoseCourseware
import com.ll100.leaf.model.Student as Clazz
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.request.TextbookListRequest
import io.reactivex.android.schedulers.AndroidSchedulers
import viewbinding.bindView
import org.jetbrains.anko.intentFor

@Version(R.layout.fragment_publish_textbook_list)
class PublishTextbookListFragment : BaseFragment(), WorkathonsSelectListener, SwipeRefreshLayout.OnRefreshListener {

  /**
   * Set from the arguments, then replaced by each RESULT_OK answer in onActivityResult.
   */
  lateinit var schoolbookV3: Schoolbook
  lateinit var clazz: Clazz
  /**
   * Replaced by the argument list in onViewReady; onSelected then edits it in place, so the
   * adapter built in showTextbooks and the screens it opens share this same instance.
   */
  var choseCoursewares: ArrayList<ChoseCourseware> = ArrayList()
    private set
  /**
   * Defaults to 0 when the arguments carry none; it is passed to the schoolbook picker.
   */
  var subjectId: Long = 0
    private set

  val schoolbookSelectSection: RelativeLayout by bindView(R.id.schoolbook_select_section)
  val schoolbookNameTextView: TextView by bindView(R.id.schoolbook_name_text)
  val recyclerView: RecyclerView by bindView(R.id.swipe_recycler)
  val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_container)

  companion object {

    fun newInstance(clazz: Clazz, schoolbook: Schoolbook, choseCoursewares: ArrayList<ChoseCourseware>, subjectId: Long): PublishTextbookListFragment {
      val fragment = PublishTextbookListFragment()
      fragment.arguments = bundleOf(
          "clazz" to clazz,
          "schoolbook" to schoolbook,
          "choseCoursewares" to choseCoursewares,
          "subjectId" to subjectId
      )
      return fragment
    }
  }

  override fun onViewReady() {
    super.onViewReady()

    schoolbookV3 = arguments!!.getSerializable("schoolbook") as Schoolbook
    subjectId = arguments!!.getLong("subjectId", 0)
    clazz = arguments!!.getSerializable("clazz") as Clazz
    // Unchecked generic cast: the element type is not verified at runtime.
    choseCoursewares = arguments!!.getSerializable("choseCoursewares") as ArrayList<ChoseCourseware>

    schoolbookNameTextView.text = schoolbookV3.fullname

    schoolbookSelectSection.setOnClickListener {
      // Uses request code 0; onActivityResult does not check the code, so any RESULT_OK delivered
      // to this fragment is read as a schoolbook pick.
      startActivityForResult(baseActivity().intentFor<SchoolbookV3Activity>("schoolbook" to schoolbookV3, "subjectId" to subjectId) , 0)
    }

    swipeRefreshLayout.setOnRefreshListener(this)
    // Posted so the spinner is set after layout; setting isRefreshing does not call the listener,
    // so onRefresh is invoked here.
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      onRefresh()
    }
  }

  private fun loadTextbooks() {
    // Fetches the current schoolbook's textbooks; doFinally clears the spinner after either
    // success or error, so neither callback has to.
    baseActivity().request(TextbookListRequest().also {
      it.useTextbooksPath()
      it.setSchoolbookId(schoolbookV3.id)
      it.setLookupByList(listOf("courseware", "grouping"))
    })
        .observeOn(AndroidSchedulers.mainThread())
        .doFinally{ swipeRefreshLayout.isRefreshing = false }
        .subscribe({
          showTextbooks(it)
        }, {
          baseActivity().showError(it)
        })
  }

  override fun onRefresh() {
    loadTextbooks()
  }

  fun showTextbooks(textbooks: List<Textbook>) {
    // Textbooks without a teacher grouping fall into the "拓展" group
    val groupTextbooks = textbooks.groupBy({
      t -> t.teacherGrouping ?: "拓展"
    })

    // The adapter receives choseCoursewares itself rather than a copy, so in-place edits from
    // onSelected show after notifyDataSetChanged. A tap opens the grouping screen when lookupBy is
    // "grouping", otherwise the courseware list, both with the "public" filter.
    val treeAdapter = UnitGroupAdapter(groupTextbooks, choseCoursewares) {
      if (it.lookupBy == "grouping") {
        // Started from the activity, so the result goes to the activity and not to this fragment's
        // onActivityResult.
        baseActivity().startActivityForResult(baseActivity().intentFor<PublishTextbookGroupingActivity>("clazz" to clazz, "schoolbook" to schoolbookV3, "textbook" to it, "choseCoursewares" to choseCoursewares, "filter" to "public"), 0)
      } else {
        baseActivity().startActivityForResult(baseActivity().intentFor<PublishTextbookCoursewareListActivity>("clazz" to clazz, "schoolbook" to schoolbookV3, "textbook" to it, "choseCoursewares" to choseCoursewares, "filter" to "public"), 0)
      }
    }
    recyclerView.adapter = treeAdapter
    recyclerView.layoutManager = LinearLayoutManager(baseActivity())
    // Pull-to-refresh works only while the list is scrolled to its top.
    recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val isTop = !recyclerView.canScrollVertically(-1)
        swipeRefreshLayout.isEnabled = isTop
      }
    })
  }

  override fun onSelected(choseCoursewares: ArrayList<ChoseCourseware>) {
    // Edits the list in place instead of reassigning it, so the adapter and this fragment keep
    // sharing one instance.
    this.choseCoursewares.clear()
    this.choseCoursewares.addAll(choseCoursewares)
    // Needs showTextbooks to have set an adapter first.
    recyclerView.adapter!!.notifyDataSetChanged()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    // A cancelled pick keeps the current schoolbook and list.
    if (resultCode == Activity.RESULT_OK) {
      schoolbookV3 = data!!.getSerializableExtra("schoolbook") as Schoolbook

      schoolbookNameTextView.text = schoolbookV3.fullname
      // Reloads without turning the spinner on; doFinally still clears it.
      loadTextbooks()
    }
  }

}
