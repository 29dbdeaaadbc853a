/*
 * Hosts a two-tab schoolbook picker. Once the session is ready, it reads the subject id and the
 * current schoolbook from the launching intent. It then attaches a pager adapter whose search page
 * and other page are built from those values. The adapter reads the activity's fields when it
 * creates pages, so the fields must be set before the adapter is attached.
 */
package com.ll100.leaf.ui.common.courseware

import android.os.Bundle

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import app.metadata.Version

import com.google.android.material.tabs.TabLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model.Schoolbook

import viewbinding.bindView

@Version(R.layout.activity_schoolbook_select)
class SchoolbookV3Activity : AccountActivity() {

  val tabLayout by bindView<TabLayout>(R.id.teacher_homework_tab_layout)
  val viewPager by bindView<ViewPager>(R.id.teacher_homework_publish_view_pager)

  /**
   * Stays 0 when the intent carries no subjectId, and only onSessionReady sets it.
   */
  var subjectId : Long = 0
    private set
  var schoolbook: Schoolbook? = null
    private set

  @Throws(AccountInvalidException::class)
  override fun onSessionReady(savedInstanceState: Bundle?) {
    super.onSessionReady(savedInstanceState)
    setStatusBarColor(ContextCompat.getColor(this, R.color.white))

    subjectId = intent.extras!!.getLong("subjectId", 0)
    // The intent must carry extras and a Schoolbook under this key; missing extras or a null value
    // make this line throw.
    schoolbook = intent.extras!!.getSerializable("schoolbook") as Schoolbook

    // Assigned after the fields above because getItem passes them to the fragments.
    viewPager.adapter = SchoolbookPagerAdapter(supportFragmentManager)
    tabLayout.setupWithViewPager(viewPager)
  }

  inner class SchoolbookPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    override fun getItem(idx: Int): Fragment {
      // Index 0 is the search page; any other index, which is only 1 given a count of 2, builds
      // the others page.
      if (idx == 0) {
        return SchoolbookSearchFragment.newInstance(subjectId, schoolbook)
      }
      return SchoolbookOthersFragment.newInstance(subjectId, schoolbook)
    }

    override fun getCount(): Int {
      return 2
    }

    /**
     * Titles follow the same index order as getItem, so tab 0 labels the search page.
     */
    override fun getPageTitle(position: Int): CharSequence?  = when(position) {
      0 -> "搜索"
      else -> "其他"
    }
  }
}
