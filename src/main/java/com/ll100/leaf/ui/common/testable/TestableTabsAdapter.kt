/*
 * Pager adapter with two tabs, each an UploadInputFragment. Position 0 lists the uncompleted
 * inputs, and any other position lists the completed ones.
 */
package com.ll100.leaf.ui.common.testable

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

class TestableTabsAdapter(
    fm: FragmentManager,
    private val uncompletedItems: List<UserInputState>,
    private val completedItems: List<UserInputState>
) : androidx.fragment.app.FragmentPagerAdapter(fm) {
    override fun getItem(position: Int): Fragment {
        return if (position == 0) { // 第一个tab是未上传内容
            UploadInputFragment.newInstance(uncompletedItems)
        } else { // 第二个tab是已上传的内容
            UploadInputFragment.newInstance(completedItems)
        }
    }

    override fun getCount(): Int {
        return 2 // 未处理、已上传总共两个tab
    }

    /**
     * Titles use the same position split as getItem, so each tab title stays paired with its list.
     */
    override fun getPageTitle(position: Int): CharSequence {
        return if (position == 0) { // 第一个tab是未处理
            "未处理"
        } else { // 第二个tab是已上传
            "已上传"
        }
    }
}
