/*
 * Shows a schoolbook in two swipeable tabs. setupViews reads the Schoolbook and Subject from the
 * intent extras. It then attaches a two-page adapter whose pages are created from those values,
 * and links the tab strip to the pager.
 */
package com.ll100.leaf.ui.common.courseware

import android.os.Bundle
import android.os.Parcelable

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.o
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Subject

import app.view.annotation.LayoutId
import views.ViewFinder

@LayoutId(R.layout.activity_schoolbook)
class SchoolbookActivity : BaseActivity() {

    val viewPager: ViewPager by ViewFinder.bindView(this, R.id.schoolbook_viewpager)
    val tabLayout: TabLayout by ViewFinder.bindView(this, R.id.schoolbook_tab_layout)

    private var subject: Subject? = null
    private var schoolbook: Schoolbook? = null

    override fun setupViews(savedInstanceState: Bundle?) {
        setPageTitle("")

        // Both extras are required, because a missing one makes the cast fail. They must be set
        // before the adapter is attached, since getItem unwraps them with !!.
        schoolbook = this.intent.getSerializableExtra("schoolbook") as Schoolbook
        subject = this.intent.getSerializableExtra("subject") as Subject

        viewPager.adapter = SchoolbookPagerAdapter(supportFragmentManager)
        tabLayout.setupWithViewPager(viewPager)
    }

    inner class SchoolbookPagerAdapter(fm: FragmentManager) : o(fm) {
        private val titles = arrayOf("", "")

        /**
         * Page 0 is the courseware fragment; any other position, which given getCount can only be
         * 1, gets the resource fragment.
         */
        override fun getItem(position: Int): Fragment = when(position) {
            0 -> SchoolbookCoursewareFragment.newInstance(schoolbook!!, subject!!)
            else -> SchoolbookResourceFragment.newInstance(schoolbook!!, subject!!)
        }

        override fun getPageTitle(position: Int): CharSequence = titles[position]

        override fun getCount(): Int = 2

        override fun saveState(): Parcelable? = null
    }
}
