/*
 * Shows error-bag statistics for one class in two tabs, each a TeacherErrorbagStatFragment, under
 * a chosen schoolbook. The class summary comes from the "stat" extra, and its schoolbook is the
 * first one shown. The toolbar action opens SchoolbookV3Activity, and a returned schoolbook goes
 * through updateSchoolbook. That method refreshes the titles, then either builds the pager on the
 * first call or reloads the visible fragment.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.metadata.Version
import viewbinding.bindView
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.ClazzSummary
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.ui.common.courseware.SchoolbookV3Activity
import org.jetbrains.anko.intentFor

@Version(R.layout.activity_teacher_errorbag)
class TeacherErrorbagActivity : AccountActivity() {

    companion object {
        private var schoolbookRequestCode = 101
    }
    val secondaryTitle: TextView by bindView(R.id.secondary_title)
    val tabLayout: TabLayout by bindView(R.id.teacher_errorbag_tab_layout)
    val viewPager: ViewPager by bindView(R.id.teacher_errorbag_viewpager)

    lateinit var filterSchoolbook: Schoolbook
    lateinit var statByClazz: ClazzSummary
    lateinit var pagerAdapter: SectionsPagerAdapter

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        // The call throws if the intent has no extras or "stat" is not a ClazzSummary. It must run
        // before updateSchoolbook, which reads statByClazz for the toolbar title.
        statByClazz = intent.extras!!.getSerializable("stat") as ClazzSummary
        updateSchoolbook(statByClazz.schoolbook)
        openSchoolbookChooser()
    }

    private fun setupViewPager() {
        // The first call builds the adapter and links the tabs. Later calls reload only the
        // fragment at the current page, so the other tab is not reloaded here.
        if (viewPager.adapter == null) {
            pagerAdapter = SectionsPagerAdapter(supportFragmentManager)
            viewPager.adapter = pagerAdapter
            tabLayout.setupWithViewPager(viewPager)
        } else {
            (viewPager.adapter?.instantiateItem(viewPager, viewPager.currentItem) as TeacherErrorbagStatFragment).reload()
        }
    }

    fun openSchoolbookChooser() {
        setMenuAction("切换教材") {
            // filterSchoolbook is read when the action is tapped, so the picker always gets the
            // latest choice.
            startActivityForResult(intentFor<SchoolbookV3Activity>("schoolbook" to filterSchoolbook, "subjectId" to filterSchoolbook.subjectId), schoolbookRequestCode)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code is not checked. A reply with data but no Schoolbook extra makes the cast
        // throw.
        if (requestCode == schoolbookRequestCode && data != null) {
            updateSchoolbook(data.getSerializableExtra("schoolbook") as Schoolbook)
        }
    }

    fun updateSchoolbook(schoolbook: Schoolbook) {
        filterSchoolbook = schoolbook
        setToolbarTitle(statByClazz.clazz.fullname)
        secondaryTitle.text = filterSchoolbook.fullname
        secondaryTitle.visibility = View.VISIBLE
        setupViewPager()
    }

    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        private val titles = listOf("单元", "辅导书")
        /**
         * Both fragments are created once per adapter, the first with true and the second with
         * false. titles is indexed by the same position, so both lists must keep the same length.
         */
        private var fragments = listOf<TeacherErrorbagStatFragment>(
            TeacherErrorbagStatFragment.newInstance(this@TeacherErrorbagActivity, true),
            TeacherErrorbagStatFragment.newInstance(this@TeacherErrorbagActivity, false)
        )

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position]
        }
    }
}
