/*
 * Pager adapter that turns each key of an ordered map into a page fragment and uses the matching
 * value as that page's title.
 */
package com.ll100.leaf.ui.student_workout

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class WorkoutPagerAdapter
(fm: FragmentManager, private val pages: LinkedHashMap<String, String>) : FragmentPagerAdapter(fm) {

    // Built once at construction; the map's insertion order keeps fragment i and title i on the
    // same entry.
    var fragments: List<StudentWorkoutConstants> = pages.entries
            .map { StudentWorkoutConstants.newInstance(it.key) }
        private set

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getPageTitle(position: Int): CharSequence {
        return pages.entries.toList()[position].value
    }
}
