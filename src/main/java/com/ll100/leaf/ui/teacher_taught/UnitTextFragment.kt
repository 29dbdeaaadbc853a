/*
 * Shows a unit group's units as a list in the host's RecyclerView, using data the fragment reads
 * from its layer by key in onInitialize. UnitTextGroupAdapter builds the rows, and a tap passes
 * the chosen MediaItem to onItemClick. The scroll listener enables the host's swipe-to-refresh
 * only while the list sits at its top. newInstance supplies both the layer entries and the click
 * handler.
 */
package com.ll100.leaf.ui.teacher_taught

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.base.LayerStore
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Courseware2 as CoursewareEntry
import com.ll100.leaf.model.MediaItem
import com.ll100.leaf.model.UnitGroup
import com.ll100.leaf.model.Unit2 as TextbookUnit
import com.ll100.leaf.ui.common.BaseFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.bundleOf
import viewbinding.bindView
import java.util.ArrayList

@Version(R.layout.fragment_study_unit_module)
class UnitTextFragment : BaseFragment() {
  lateinit var unitModule: UnitGroup

  val recyclerView: RecyclerView by bindView(R.id.list)

  var filterUnitTexts: List<MediaItem> = ArrayList()
    private set
  var homeworkMapping =  hashMapOf<Long, Courseware>()
    private set
  var coursewaresMapping = hashMapOf<Long, ArrayList<CoursewareEntry>>()
    private set

  lateinit var onItemClick: (MediaItem) -> Unit

  /**
   * Turns the host's swipe-to-refresh on or off after every scroll of the list.
   */
  class ScrollListener(private val activity: TextbookByUnitTextActivity) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
      // canScrollVertically(-1) asks whether the list can still move upward, so false means the
      // first row is fully shown.
      val is_on_top = !recyclerView.canScrollVertically(-1)
      activity.swipeRefreshLayout.setEnabled(is_on_top)
    }
  }

  override fun onInitialize() {
    recyclerView.layoutManager = LinearLayoutManager(activity)

    // The host must be a TextbookByUnitTextActivity, or this cast throws.
    val textbookActivity = activity as TextbookByUnitTextActivity
    recyclerView.addOnScrollListener(ScrollListener(textbookActivity))

    // Each of these four keys must hold a value of the cast type, or the cast throws.
    this.unitModule = layer.get("unitModule") as UnitGroup
    this.filterUnitTexts = layer.get("filterUnitTexts") as List<MediaItem>
    this.coursewaresMapping = layer.get("coursewaresMapping") as HashMap<Long, ArrayList<CoursewareEntry>>
    this.homeworkMapping = layer.get("homeworkMapping") as HashMap<Long, Courseware>
    // A fragment the framework rebuilds hands taps to the pager its host shows.
    if (!::onItemClick.isInitialized) onItemClick = { (textbookActivity.viewPager.adapter as? TextbookByUnitTextActivity.UnitModulePagerAdapter)?.openUnitText(it) }

    // Build the adapter on the main thread
    Observable.just("OK")
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({
        // toMutableList makes a new list, so any change to it leaves unitModule.units as it was.
        val units: MutableList<TextbookUnit> = this.unitModule.units.toMutableList()
        val adapter = UnitTextGroupAdapter.create(units,
          { unitText: MediaItem, unit: TextbookUnit ->
            onItemClick.invoke(unitText)
          },
          this.filterUnitTexts, this.coursewaresMapping, this.homeworkMapping, appActivity()
        )
        recyclerView.adapter = adapter

        recyclerView.layoutManager = LinearLayoutManager(appActivity())
        adapter.notifyDataSetChanged()
      }) {
        // Errors from the subscription are shown through the host activity.
        appActivity().showError(it)
      }
  }

  companion object {
    fun newInstance(layer: LayerStore,
                    onItemClick: (MediaItem) -> Unit): UnitTextFragment {
      return UnitTextFragment().apply {
        // The spread operator hands every key pair from the layer to bundleOf, so the arguments
        // hold the layer's entries.
        arguments = bundleOf(*layer.getLayerKeyPairs())
        // onItemClick is a lateinit held only in memory, not in arguments; a fragment recreated by
        // the system without newInstance sets its own in onInitialize.
        this.onItemClick = onItemClick
      }
    }
  }
}
