/*
 * Shows transaction records as two pages, detail and freeze, in a ViewPager with a sliding
 * underline below the two tab titles. onCreate builds both TransactionListFragment pages, wires
 * the title clicks to page changes and moves the underline as pages scroll. The underline's two
 * end positions are measured once, on the first global layout, and onPageScrolled relies on them.
 * selectTab runs after creation and on each new intent, and uses mSelectedTabInfo once to pick the
 * starting page.
 */
package com.meldatra.house.ui.pay

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.text.TextUtils
import android.view.View
import android.view.ViewTreeObserver
import com.meldatra.house.R
import com.meldatra.house.ui.FragmentBaseActivity
import com.meldatra.house.ui.TabCommonFragment
import com.meldatra.house.widget.TabInfo

class TransactionListActivity : FragmentBaseActivity(), View.OnClickListener {
    private val mFragmentList = ArrayList<TabCommonFragment>()

    private lateinit var mDetailTitleView: View
    private lateinit var mFreezeTitleView: View
    private lateinit var mUnderLineView: View
    private lateinit var mViewPager: ViewPager

    /**
     * Underline x when the freeze page (index 1) is shown; zero until the first layout pass sets
     * it.
     */
    private var mUnderLineEnd: Int = 0
    /**
     * Underline x when the detail page (index 0) is shown; zero until the first layout pass sets
     * it.
     */
    private var mUnderLineStart: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transaction_list)

        mUnderLineView = findViewById(R.id.bottom_line)
        mDetailTitleView = findViewById(R.id.detail_title)
        mFreezeTitleView = findViewById(R.id.freeze_title)
        mUnderLineView.viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // Underline x positions that center it below each tab title
                        mUnderLineStart = (mDetailTitleView.right + mDetailTitleView.left - mUnderLineView.measuredWidth) / 2
                        mUnderLineEnd = (mFreezeTitleView.right + mFreezeTitleView.left - mUnderLineView.measuredWidth) / 2

                        mUnderLineView.x = mUnderLineStart.toFloat()

                        // Removed after one run, so the positions are measured only once and are
                        // not re-centred on later layouts.
                        mUnderLineView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                })

        mDetailTitleView.setOnClickListener(this)
        mFreezeTitleView.setOnClickListener(this)

        // List order sets the page indices: detail is 0 and freeze is 1, as onClick, selectTab and
        // onPageSelected expect.
        mFragmentList.add(TransactionListFragment.newInstance(TAB_CODE_DETAIL))
        mFragmentList.add(TransactionListFragment.newInstance(TAB_CODE_FREEZE))

        mViewPager = findViewById(R.id.viewpager) as ViewPager
        mViewPager.adapter = TransactionPagerAdapter(supportFragmentManager)
        mViewPager.isEnabled = false
        mViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Interpolates between the two positions by position plus offset; with start 100,
                // end 300, position 0 and offset 0.5 this gives 100 + 200 × 0.5 = 200.
                val x = (mUnderLineEnd - mUnderLineStart) * positionOffset + mUnderLineStart + (mUnderLineEnd - mUnderLineStart) * position

                mUnderLineView.x = x
            }

            override fun onPageSelected(position: Int) {
                // Disables the title of the page now shown, so only the other title stays
                // clickable.
                mDetailTitleView.isEnabled = position != 0
                mFreezeTitleView.isEnabled = position != 1
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        title = "交易流水"

        // Posted to the underline's queue, so the page is chosen after the creation callbacks have
        // returned.
        mUnderLineView.post { selectTab() }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        selectTab()
    }

    private fun selectTab() {
        // Without any tab info the detail tab is used; only a code equal to TAB_CODE_FREEZE
        // selects page 1.
        val tabInfo = mSelectedTabInfo ?: TabInfo(TAB_CODE_DETAIL)
        if (TextUtils.equals(tabInfo.code, TAB_CODE_FREEZE)) {
            // Jumps to the freeze page without the smooth scroll animation.
            mViewPager.setCurrentItem(1, false)
        } else {
            mViewPager.currentItem = 0
        }
        // The tab info is used only once: a later call without new info falls back to the detail
        // page.
        mSelectedTabInfo = null
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.detail_title -> mViewPager.currentItem = 0
            R.id.freeze_title -> mViewPager.currentItem = 1


        }
    }

    override fun getTag(): String {
        return TAG
    }

    private inner class TransactionPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): TabCommonFragment {
            // Hands back the instances kept in mFragmentList; FragmentPagerAdapter asks for an
            // item only when it has no fragment yet for that position.
            return  mFragmentList[position]
        }

        override fun getCount(): Int {
            return  mFragmentList.size
        }
    }

    companion object {
        var TAG: String = TransactionListActivity::class.java.simpleName!!

        const val TAB_CODE_DETAIL = "detail"
        const val TAB_CODE_FREEZE = "freeze"
    }
}
