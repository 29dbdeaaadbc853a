/*
 * Shows a pull-to-refresh list of one subject's textbooks, grouped by teacher grouping, and opens
 * a follow-up screen when a textbook is picked. The Factory packs class, schoolbook, selected
 * coursewares, subject id and filter into the arguments, and onInitialize unpacks them and starts
 * a refresh. The refresh requests the textbooks and passes them to showTextbooks, which builds the
 * adapter. The selected-courseware list is handed to the adapter and to the next screen, and
 * onSelected refills it when a selection comes back.
 */
package com.ll100.leaf.ui.teacher_workout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.model.CoursewareEntry as ChoseCourseware
import com.ll100.leaf.model.Student as Clazz
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.request.TextbookListRequest
import app.metadata.Version
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.internals.AnkoInternals
import viewbinding.bindView

@Version(R.layout.fragment_publish_school)
class PublishTextbookFragment3: BaseFragment(), WorkathonsSelectListener, SwipeRefreshLayout.OnRefreshListener {
    val recyclerView: RecyclerView by bindView(R.id.swipe_recycler)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_container)
    private var subjectId: Long = 0
    var choseCoursewares = ArrayList<ChoseCourseware>()
        private set
    lateinit var clazz: Clazz
    lateinit var schoolbookV3: Schoolbook
    lateinit var filter: String

    private fun loadTextbooks() {
        val request = TextbookListRequest()
        request.useTextbooksPath()
        request.setFilter(filter)
        request.setSubjectId(subjectId)
        // The request runs with the filter and subject id set in onInitialize. doFinally turns the
        // spinner off after a result and after an error alike.
        baseActivity().request(request)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                swipeRefreshLayout.isRefreshing = false
            }.subscribe({ result ->
                showTextbooks(result)
            }, { error ->
                baseActivity().showError(error)
            })
    }

    /**
     * Refills the existing list in place instead of assigning a new one, so the list object handed
     * to the adapter in showTextbooks is the one that holds the new selection. The adapter must
     * already exist, so showTextbooks has to have run first or the !! throws.
     */
    override fun onSelected(choseCoursewares: ArrayList<ChoseCourseware>) {
        this.choseCoursewares.clear()
        this.choseCoursewares.addAll(choseCoursewares)
        recyclerView.adapter!!.notifyDataSetChanged()
    }

    override fun onRefresh() {
        loadTextbooks()
    }

    fun showTextbooks(textbooks: List<Textbook>) {
        // Groups keep the order in which their first textbook appears, because mutableMapOf keeps
        // insertion order. For example, groupings "A", null, "A" give two groups: "A" holding the
        // first and third textbooks, and the fixed fallback label holding the second.
        val unitTextbooks = mutableMapOf<String, ArrayList<Textbook>>()

        textbooks.forEach {
            val unit: String = it.teacherGrouping ?: "拓展"
            val unitTextbook = unitTextbooks.getOrPut(unit) { ArrayList() }
            unitTextbook.add(it)
        }
        val coursewares = choseCoursewares
        // Each load builds a new adapter and adds another scroll listener to the same
        // RecyclerView. The click handler forwards the current selection and the fragment's
        // context to the next screen.
        val adapter = UnitGroupAdapter(unitTextbooks, coursewares) { textbook ->
            val params = arrayOf(
                "clazz" to clazz, "schoolbook" to schoolbookV3, "textbook" to textbook, "choseCoursewares" to choseCoursewares, "filter" to filter
            )
            // Textbooks whose lookupBy is "grouping" open the grouping screen, and all others open
            // the courseware list. Both get the same extras and request code 0.
            if(textbook.lookupBy == "grouping") {
                baseActivity().startActivityForResult(AnkoInternals.createIntent(baseActivity(), PublishTextbookGroupingActivity::class.java, params), 0)
            } else {
                baseActivity().startActivityForResult(AnkoInternals.createIntent(baseActivity(), PublishTextbookCoursewareListActivity::class.java, params), 0)
            }
        }


        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(baseActivity())

        // Pull-to-refresh is only enabled while the list is scrolled to the top
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                swipeRefreshLayout.isEnabled = !recyclerView.canScrollVertically(-1)

            }
        })
    }


    override fun onInitialize() {
        super.onInitialize()

        // A missing subjectId falls back to 0. A missing filter makes the !! throw, and a missing
        // serializable argument fails its cast.
        schoolbookV3 = arguments!!.getSerializable("schoolbook") as Schoolbook
        subjectId = arguments!!.getLong("subjectId", 0)

        clazz = arguments!!.getSerializable("clazz") as Clazz
        filter = arguments!!.getString("filter")!!
        choseCoursewares = arguments!!.getSerializable("choseCoursewares") as ArrayList<ChoseCourseware>

        swipeRefreshLayout.setOnRefreshListener(this)
        // The refresh is posted so it runs once the layout is attached, which lets the spinner
        // show during the first load.
        swipeRefreshLayout.post({
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        })
    }

    companion object Factory {
        fun create(clazz: Clazz, schoolbook: Schoolbook, choseCoursewares: ArrayList<ChoseCourseware>, subjectId: Long, filter: String): PublishTextbookFragment3 {
            val fragment = PublishTextbookFragment3()
            // Keys must match those read in onInitialize.
            fragment.arguments = androidx.core.os.bundleOf(
                "clazz" to clazz, "schoolbook" to schoolbook, "choseCoursewares" to choseCoursewares, "subjectId" to subjectId, "filter" to filter
            )
            return fragment
        }
    }
}
