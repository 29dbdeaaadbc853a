/*
 * Shows a charge page and a redemption page as two tabs in a ViewPager linked to a TabLayout.
 * onHandleCreate creates both fragments once and stores them in the activity's fields. It then
 * installs the inner adapter, which hands back those stored instances by position and takes tab
 * titles from its own array.
 */
package com.ll100.leaf.ui.student_me

import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import viewbinding.bindView as bind
import app.metadata.Version as ActivityLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.base.LeafActivity as BaseActivity

@ActivityLayout(R.layout.activity_member_subscribe)
class MemberChargeTabActivity : BaseActivity() {
    val viewPager by bind<ViewPager>(R.id.vip_subscription_viewpager)
    val tabLayout by bind<TabLayout>(R.id.vip_subscription_tab_layout)

    /**
     * Stays null until onHandleCreate runs; getItem's !! relies on it being set before the pager
     * asks for pages.
     */
    var chargeFragment: ChargeFragment? = null
        private set

    var redemptionFragment: RedemptionFragment? = null
        private set

    override fun onHandleCreate(savedInstanceState: Bundle?) {
        super.onHandleCreate(savedInstanceState)

        setActivityTitle("续费兑换")

        chargeFragment = ChargeFragment()
        redemptionFragment = RedemptionFragment()
        // Set only after both fragments exist, because getItem dereferences them with !!.
        viewPager.adapter = MemberChargePagerAdapter(supportFragmentManager)
        // Comes after the adapter is installed so the tabs can read the adapter's page titles and
        // count.
        tabLayout.setupWithViewPager(viewPager)
    }

    inner class MemberChargePagerAdapter(fm: FragmentManager): FragmentPagerAdapter(fm) {
        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position]
        }

        override fun getCount(): Int {
            return titles.size
        }

        override fun saveState(): Parcelable? {
            return null
        }

        /**
         * getCount limits positions to 0 and 1. Any other position throws, as the adapter takes no
         * null page.
         */
        override fun getItem(position: Int): Fragment {
            if (position == 0) {
                return chargeFragment!!
            } else if (position == 1) {
                return redemptionFragment!!
            }
            throw IndexOutOfBoundsException("No page at $position")
        }

        /**
         * The order fixes the pages: index 0 titles the charge page and index 1 the redemption
         * page. Its size of 2 is what getCount reports.
         */
        private val titles = arrayOf("充值续费", "卡片兑换")
    }
}
