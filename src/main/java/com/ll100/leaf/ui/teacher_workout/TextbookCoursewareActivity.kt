/*
 * Shows one textbook's cover, name and description above a scrollable list, and reports how many
 * courseware entries are chosen and their total estimated time. onSessionReady reads the filter,
 * class, schoolbook, textbook and earlier selection from the launching intent. It then fills the
 * header and sets up the list's layout and scroll handling. The chosen entries are kept in a
 * field, but updateChosenSummary takes its list as an argument, so the caller decides which list
 * the summary shows.
 */
package com.ll100.leaf.ui.teacher_workout

import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model.Student as Clazz
import com.ll100.leaf.model.CoursewareEntry
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.widget.CustomSwipeToRefresh

open class TextbookCoursewareActivity : AccountActivity() {

    /**
     * Each view is looked up on first access, so none may be touched before the layout holding
     * these ids is set. A missing id fails with an exception at that first access.
     */
    val textbookImage: ImageView by lazy { findViewById<ImageView>(R.id.textbook_image)!! }
    val textbookSeries: TextView by lazy { findViewById<TextView>(R.id.textbook_series)!! }
    val textbookDescription: TextView by lazy { findViewById<TextView>(R.id.textbook_description)!! }
    val recycler: RecyclerView by lazy { findViewById<RecyclerView>(R.id.swipe_recycler)!! }
    val swipeRefreshLayout: CustomSwipeToRefresh by lazy { findViewById<CustomSwipeToRefresh>(R.id.swipe_container)!! }
    val containerLayout: LinearLayout by lazy { findViewById<LinearLayout>(R.id.viewpager_container)!! }
    val viewPager: ViewPager by lazy { findViewById<ViewPager>(R.id.text_viewpager)!! }
    val tabLayout: TabLayout by lazy { findViewById<TabLayout>(R.id.text_tab_layout)!! }
    val estimateTimeTextView: TextView by lazy { findViewById<TextView>(R.id.teachership_detail_text)!! }
    val recycleContainerView: LinearLayout by lazy { findViewById<LinearLayout>(R.id.recycle_container)!! }

    /**
     * These are assigned only in onSessionReady, and reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var filter: String
    lateinit var clazz: Clazz
    lateinit var schoolbook: Schoolbook
    lateinit var textbook: Textbook
    lateinit var choseCoursewares: ArrayList<CoursewareEntry>

    @Throws(AccountInvalidException::class)
    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        // The filter extra is required, and a missing value throws at once.
        filter = intent.getStringExtra("filter")!!
        // These casts are not nullable, so a missing clazz, schoolbook or textbook extra makes the
        // cast throw.
        clazz = intent.getSerializableExtra("clazz") as Clazz
        schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook
        textbook = intent.getSerializableExtra("textbook") as Textbook
        // A missing or mistyped selection extra falls back to an empty list instead of failing.
        choseCoursewares = intent.getSerializableExtra("choseCoursewares") as? ArrayList<CoursewareEntry> ?: arrayListOf()

        textbookSeries.text = textbook.name
        textbookDescription.text = textbook.description

        // Glide refuses to start a load for a destroyed activity, so the cover is requested only
        // while the activity is alive.
        if (!isActivityDestroyed()) {
            Glide.with(this)
                .load(textbook.coverUrl)
                .into(textbookImage)
        }

        recycler.layoutManager = LinearLayoutManager(this)
        recycler.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Pull-to-refresh is enabled only when the list cannot scroll further up, so an
                // upward drag mid-list scrolls instead of refreshing. The flag changes only on
                // scroll events.
                swipeRefreshLayout.isEnabled = !recyclerView.canScrollVertically(-1)
            }
        })
    }

    fun updateChosenSummary(choseCoursewares: ArrayList<CoursewareEntry>) {
        // A partition's estimate takes precedence over the whole courseware's
        val totalSeconds = choseCoursewares.sumOf { it.partition?.estimateTime ?: it.courseware.estimateTime }
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        estimateTimeTextView.text = "已选择 ${choseCoursewares.count()} 项, 预估时间 $minutes 分 ${seconds} 秒"
    }

}
