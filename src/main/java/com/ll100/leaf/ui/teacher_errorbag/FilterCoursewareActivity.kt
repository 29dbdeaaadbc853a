/*
 * Lets the user pick a courseware filter on two tabbed pages, one built from the schoolbook's
 * modules and units and one from its textbooks. The incoming selection arrives as serializable
 * intent extras and seeds both fragments. When the right button is pressed, the visible page's
 * entities replace all four nullable selection fields. Those fields are then put back as extras
 * before the activity finishes.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.base.LeafActivity as BaseActivity
import com.ll100.leaf.model.Courseware2 as Courseware
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.model.UnitGroup as UnitModule
import app.metadata.Version as LayoutId
import java.util.LinkedList

@LayoutId(R.layout.activity_teacher_filter_courseware)
class FilterCoursewareActivity : BaseActivity() {
    /**
     * Each access calls findViewById again, and the !! throws if the layout lacks this view.
     */
    val viewPager: ViewPager
        get() = findViewById(R.id.viewpager)!!

    val tabLayout: TabLayout
        get() = findViewById(R.id.tab_layout)!!


    /**
     * The non-null cast at the read in onHandleCreate makes a missing schoolbook extra throw.
     */
    lateinit var schoolbook: Schoolbook
    var unitModule: UnitModule? = null
        private set
    var unit: Unit2? = null
        private set
    var textbook: Textbook? = null
        private set
    var courseware: Courseware? = null
        private set

    lateinit var filterModuleFragment: FilterModuleFragment
    lateinit var filterTextbookFragment: FilterTextbookFragment

    override fun onHandleCreate(savedInstanceState: Bundle?) {
        super.onHandleCreate(savedInstanceState)
        schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook
        // Safe casts turn any missing extra into null, meaning nothing of that kind is selected.
        unitModule = intent.getSerializableExtra("unitModule") as? UnitModule
        unit = intent.getSerializableExtra("unit") as? Unit2
        textbook = intent.getSerializableExtra("textbook") as? Textbook
        courseware = intent.getSerializableExtra("courseware") as? Courseware
        // Both fragments must exist before the adapter is set, because getItem returns these same
        // instances.
        filterModuleFragment = FilterModuleFragment.newInstance(schoolbook, unitModule, unit, courseware)
        filterTextbookFragment = FilterTextbookFragment.newInstance(schoolbook, textbook, courseware)
        setTitleText("选择课件")
        setRightButton("确定", View.OnClickListener {
            val intent = Intent()
            // Page 0 is the module fragment, matching getItem, so every other index reads the
            // textbook fragment.
            if (viewPager.currentItem == 0) {
                applySelectedEntities(filterModuleFragment.selectedEntities())
            } else {
                applySelectedEntities(filterTextbookFragment.selectedEntities())
            }
            // Null fields are still written, so a kind not chosen on the active page comes back
            // empty. For example, confirming on the textbook page clears unitModule unless that
            // page's entities carry a selected module.
            intent.putExtra("unitModule", unitModule)
            intent.putExtra("unit", unit)
            intent.putExtra("textbook", textbook)
            intent.putExtra("courseware", courseware)
            setResult(Activity.RESULT_CANCELED, intent)
            finish()
        })

        viewPager.adapter = CoursewarePagerAdapter(supportFragmentManager)
        tabLayout.setupWithViewPager(viewPager)
    }

    // Clears the current selection and takes the selected entry of each kind from the given entities.
    fun applySelectedEntities(entities: LinkedList<ItemEntity>) {
        unitModule = null
        unit = null
        textbook = null
        courseware = null
        // If several entries of one kind are selected, the later one in the list overwrites the
        // earlier one.
        for (entity in entities) {
            if (entity.itemType == ModuleItemEntity.typeCode()) {
                entity as ModuleItemEntity
                if (entity.isSelected) {
                    unitModule = entity.unitModule
                }
            } else if (entity.itemType == UnitItemEntity.typeCode()) {
                entity as UnitItemEntity
                if (entity.isSelected) {
                    unit = entity.unit
                }
            } else if (entity.itemType == TextbookItemEntity.typeCode()) {
                entity as TextbookItemEntity
                if (entity.isSelected) {
                    textbook = entity.textbook
                }
            } else if (entity.itemType == CoursewareItemEntity.typeCode()) {
                entity as CoursewareItemEntity
                if (entity.isSelected) {
                    courseware = entity.courseware
                }
            }
        }
    }

    /**
     * The adapter is inner so it can hand out the activity's fragment fields.
     */
    inner class CoursewarePagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        private val titles = arrayOf("同步", "辅导书")

        override fun getItem(position: Int): Fragment {
            if (position == 0) {
                return filterModuleFragment
            }
            return filterTextbookFragment
        }

        override fun getPageTitle(position: Int): CharSequence? {
            // Title order matches getItem, and getCount keeps the position at 0 or 1, inside the
            // array.
            return titles[position]
        }

        override fun getCount(): Int {
            return 2
        }
    }
}
