/*
 * Lists the units of one UnitModule through UnitGroupAdapter. create stores the module and both
 * maps in the arguments bundle and keeps the click callback on the instance. onInitialize reads
 * them back, sets a LinearLayoutManager and a scroll listener, and then builds the adapter in a
 * main-thread callback. The scroll listener enables the host TextbookByUnitActivity's swipe
 * refresh only while the list is at its top.
 */
package com.ll100.leaf.ui.teacher_taught

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.model.Courseware2 as Courseware
import com.ll100.leaf.model.Courseware as Homework
import com.ll100.leaf.model.UnitGroup as UnitModule
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import viewbinding.bindView
import org.jetbrains.anko.bundleOf
import java.io.Serializable

/**
 * A simple [Fragment] subclass.
 *
 */
@app.metadata.Version(R.layout.fragment_study_unit_module)
class UnitModuleFragment : BaseFragment() {
    companion object {
        /**
         * Both maps must be Serializable at runtime or the cast throws here; onInitialize later reads
         * them back as HashMap.
         */
        fun create(unitModule: UnitModule, coursewaresMapping: Map<Long, ArrayList<Courseware>>, homeworkMapping: Map<Long, List<Homework>>, onItemClick: (Courseware) -> Unit): UnitModuleFragment {
            val fragment: UnitModuleFragment = UnitModuleFragment()
            fragment.arguments = bundleOf(
                    "unitModule" to unitModule,
                    "coursewaresMapping" to (coursewaresMapping as Serializable),
                    "homeworkMapping" to (homeworkMapping as Serializable)
            )
            // The callback is set on the instance, not placed in the arguments bundle, so it
            // exists only on this object; a fragment recreated by the system ignores clicks.
            fragment.onItemClick = onItemClick
            return fragment
        }
    }

    /**
     * These start empty and are replaced in onInitialize by the maps read from the arguments.
     */
    private var coursewaresMapping = HashMap<Long, ArrayList<Courseware>>()
    private var homeworkMapping = HashMap<Long, List<Homework>>()
    lateinit var unitModule: UnitModule
    lateinit var onItemClick: (Courseware) -> Unit
    val recyclerView: RecyclerView by bindView(R.id.list)


    /**
     * This requires arguments set through create, and a host that is a TextbookByUnitActivity,
     * because the cast below throws for any other activity.
     */
    override fun onInitialize() {
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.addOnScrollListener(ScrollListener(activity as TextbookByUnitActivity))
        unitModule = arguments!!.getSerializable("unitModule") as UnitModule
        coursewaresMapping = arguments!!.getSerializable("coursewaresMapping") as HashMap<Long, ArrayList<Courseware>>
        homeworkMapping = arguments!!.getSerializable("homeworkMapping") as HashMap<Long, List<Homework>>
        // Observable.just emits one value, so the block runs once, posted to the main thread after
        // onInitialize returns. An exception thrown while building the adapter goes to the error
        // handler instead.
        Observable.just("OK").observeOn(AndroidSchedulers.mainThread()).subscribe({ _ ->
            val adapter = UnitGroupAdapter.create(unitModule.units, coursewaresMapping, homeworkMapping, { courseware, _ -> if (::onItemClick.isInitialized) onItemClick(courseware) }, appActivity())
            recyclerView.adapter = adapter
            adapter.notifyDataSetChanged()
        }, { err ->
            appActivity().showError(err)
        })
    }

    class ScrollListener(private val activity: TextbookByUnitActivity) : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // canScrollVertically(-1) is false only when the list cannot move further up, so
            // refresh is enabled only at the top and disabled once the user scrolls down.
            activity.swipeRefreshLayout.isEnabled = !recyclerView.canScrollVertically(-1)
        }
    }
}
