/*
 * Shows a three-tab pager of cart fragments for the Schoolbook passed in the launching intent,
 * with the book's name as the toolbar title. A menu action opens SchoolbookV3Activity for a
 * result, and when that returns RESULT_OK, bindSchoolbook is called again with the chosen book.
 * The first call to bindSchoolbook creates the pager adapter; later calls only update the fragment
 * on the current page.
 */
package com.ll100.leaf.ui.teacher_cart

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.ui.common.courseware.SchoolbookV3Activity
import viewbinding.bindView
import app.metadata.Version
import org.jetbrains.anko.startActivityForResult
import kotlin.Pair

@Version(value = R.layout.activity_cart_add)

class CartAddListActivity : AccountActivity() {

    lateinit var schoolbook: Schoolbook
    lateinit var pagerAdapter: PagerAdapter

    override fun onSessionReady(savedInstanceState: Bundle?) {

        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        // Throws if the "schoolbook" extra is missing or is not a Schoolbook.
        schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook
        setToolbarTitle(schoolbook.fullname)

        setMenuAction("切换教材", View.OnClickListener {
            startActivityForResult<SchoolbookV3Activity>(0, Pair("schoolbook", schoolbook), Pair("subjectId", schoolbook.subjectId))
        })

        bindSchoolbook(schoolbook)
    }

    private fun bindSchoolbook(rawSchoolbook: Schoolbook) {
        schoolbook = rawSchoolbook
        setToolbarTitle(rawSchoolbook.fullname)
        // instantiateItem returns the fragment the FragmentManager already holds for the current
        // page. Only that page receives the new schoolbook, and the cast requires it to be a
        // TeacherCartAddFragment.
        if (viewPager.adapter == null) {
            pagerAdapter = PagerAdapter(this.supportFragmentManager)
            viewPager.adapter = pagerAdapter
            tabLayout.setupWithViewPager(viewPager)
        } else {
            val adapter = viewPager.adapter
            val teacherAddCardFragment = adapter?.instantiateItem(viewPager, viewPager.currentItem) as TeacherCartAddFragment
            teacherAddCardFragment.schoolbook = rawSchoolbook
        }
    }

    inner class PagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        private val titles = listOf("按知识点", "按单元", "按辅导书")
        /**
         * The fragments are built once, when the adapter is created, from the schoolbook value at
         * that moment. Titles are matched to fragments by index, so both lists must keep the same
         * order and length.
         */
        private var fragments = listOf(KnowledgeCartFragment.newInstance(schoolbook), CartFromUnitFragment.newInstance(schoolbook), CartFromTextbookFragment.newInstance(schoolbook))

        override fun getItem(p: Int): Fragment {
            return this.fragments[p]
        }

        override fun getCount(): Int {
            return this.fragments.size
        }

        override fun getPageTitle(p: Int): CharSequence? {
            return titles[p]
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any request code is accepted here, and data is assumed to be non-null whenever the
        // result is OK.
        if (resultCode == Activity.RESULT_OK) {
            val rawSchoolbook = data!!.getSerializableExtra("schoolbook") as Schoolbook
            bindSchoolbook(rawSchoolbook)
        }
    }

    /**
     * Both views are looked up by id on first access, so they can only be used once the content
     * view is set.
     */
    val tabLayout: TabLayout by bindView(R.id.teacher_cart_tab_layout)
    val viewPager: ViewPager by bindView(R.id.teacher_cart_viewpager)
}
