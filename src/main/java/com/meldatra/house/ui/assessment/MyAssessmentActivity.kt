/*
 * Shows the user's property valuations on three swipeable tabs, each a MyAssessmentFragment
 * created with one of the status codes in the companion object. onCreate fills mFragmentList
 * before it attaches the adapter, because the adapter's page count, titles and pages all read that
 * list and mFragmentTitleList by position. setupWithViewPager then builds one tab per page, using
 * the adapter's page titles.
 */
package com.meldatra.house.ui.assessment

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager

import com.meldatra.house.R
import com.meldatra.house.ui.CommonBaseActivity

class MyAssessmentActivity : CommonBaseActivity() {

    companion object {

        val TAG = MyAssessmentActivity::class.simpleName
        /**
         * These codes are also the values of xzStatus that MyAssessmentDetailActivity compares
         * against to pick its layout.
         */
        const val LOADING = 1
        const val SUCCESS = 2
        const val FAIL = 3
    }

    var mFragmentList: MutableList<Fragment> = mutableListOf<Fragment>()

    var mFragmentTitleList = listOf("询值成功", "处理中", "询值失败")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_my_assessment)

        // Order matches mFragmentTitleList
        mFragmentList.add(MyAssessmentFragment.newInstance(SUCCESS))
        mFragmentList.add(MyAssessmentFragment.newInstance(LOADING))
        mFragmentList.add(MyAssessmentFragment.newInstance(FAIL))

        findViewById<ViewPager>(R.id.mViewPager).adapter = MyAssessmentAdapter()
        // All three pages fit within this limit, so no tab's fragment view is destroyed while the
        // user switches tabs.
        findViewById<ViewPager>(R.id.mViewPager).offscreenPageLimit = 3
        findViewById<TabLayout>(R.id.mTabLayout).setupWithViewPager(findViewById<ViewPager>(R.id.mViewPager))
        findViewById<TabLayout>(R.id.mTabLayout).getTabAt(1)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        title = "房产询价结果"
    }

    override fun getTag(): String? = TAG

    inner class MyAssessmentAdapter : FragmentPagerAdapter(supportFragmentManager) {

        override fun getCount(): Int {
            return mFragmentList.size
        }

        /**
         * Position indexes the title list directly, so the title list needs at least as many
         * entries as mFragmentList.
         */
        override fun getPageTitle(position: Int): String {
            return mFragmentTitleList[position]
        }

        override fun getItem(position: Int): Fragment {

            return mFragmentList[position]
        }
    }
}
