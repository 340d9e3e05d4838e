/*
 * Hosts a two-page message center: a ViewPager shows a message fragment and an announcement
 * fragment, while an underline view slides between the two tab titles. The underline's end
 * positions are measured once after the first layout, then interpolated from the pager's scroll
 * callbacks. Title clicks and a pending tab code in mSelectedTabInfo both drive the pager, and
 * that code is cleared after each use.
 */
package com.meldatra.house.ui.message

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

class MessageCenterActivity : FragmentBaseActivity(), View.OnClickListener {

    private lateinit var mUnderLineView: View
    private lateinit var mMessageTitleView: View
    private lateinit var mAnnouncementTitleView: View
    /**
     * Underline x positions in pixels under the first and second titles; both stay 0 until the
     * first global layout fills them in.
     */
    private var mUnderLineStart: Int = 0
    private var mUnderLineEnd: Int = 0

    private lateinit var mViewPager: ViewPager
    private val mFragmentList = ArrayList<TabCommonFragment>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_center)
        mUnderLineView = findViewById(R.id.bottom_line)
        mMessageTitleView = findViewById(R.id.message_title)
        mAnnouncementTitleView = findViewById(R.id.announcement_title)
        mUnderLineView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Underline positions that center it under each tab title
                mUnderLineStart = (mMessageTitleView.right + mMessageTitleView.left - mUnderLineView.measuredWidth) / 2
                // Example: title left 0, right 200, underline width 60 gives (200 + 0 - 60) / 2 =
                // 70, so the underline's center sits at 100, under the title's center.
                mUnderLineEnd = (mAnnouncementTitleView.right + mAnnouncementTitleView.left - mUnderLineView.measuredWidth) / 2
                mUnderLineView.x = mUnderLineStart.toFloat()
                // Removing the listener makes the measurement run only once, so later layout
                // passes don't move the underline back to the start.
                mUnderLineView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
        mMessageTitleView.setOnClickListener(this)
        mAnnouncementTitleView.setOnClickListener(this)

        mFragmentList.add(MessageFragment.newInstance(TAB_CODE_MESSAGE))
        mFragmentList.add(MessageAnnouncementFragment.newInstance(TAB_CODE_ANNOUNCEMENT))
        mViewPager = findViewById(R.id.viewpager)
        mViewPager.adapter = MessagePagerAdapter(supportFragmentManager)
        mViewPager.isEnabled = false
        mViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Example: start 70, end 430, position 0 with offset 0.5 gives 360 * 0.5 + 70 =
                // 250; position 1 with offset 0 gives 430.
                val x = (mUnderLineEnd - mUnderLineStart) * positionOffset + mUnderLineStart + (mUnderLineEnd - mUnderLineStart) * position
                mUnderLineView.x = x
            }

            override fun onPageSelected(position: Int) {
                // The current page's title is disabled, so it ignores clicks, and only the other
                // title can be tapped.
                mMessageTitleView.isEnabled = position != 0
                mAnnouncementTitleView.isEnabled = position != 1
            }
        })
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        title = "消息箱"
        // Posting defers the selection to the view's message queue, after the current setup
        // finishes.
        mUnderLineView.post { selectTab() }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        selectTab()
    }

    private fun selectTab() {
        // With no pending code, the message tab is the default.
        if (mSelectedTabInfo == null) {
            mSelectedTabInfo = TabInfo(TAB_CODE_MESSAGE)
        }
        when {
            TextUtils.equals(mSelectedTabInfo!!.code, TAB_CODE_ANNOUNCEMENT) -> {
                // Jumps to the announcement page without animation; the other branch uses the
                // pager's default smooth scroll.
                mViewPager.setCurrentItem(1, false)
            }
            else -> mViewPager.setCurrentItem(0)
        }
        // Cleared so that a later call without a new code falls back to the message page.
        mSelectedTabInfo = null
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.message_title -> {
                mViewPager.setCurrentItem(0)
            }
            R.id.announcement_title -> {
                mViewPager.setCurrentItem(1)
            }
        }
    }

    /**
     * Reads the activity's fragment list, so page 0 is messages and page 1 is announcements,
     * matching the title clicks.
     */
    inner class MessagePagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): TabCommonFragment {
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }
    }

    companion object {
        const val TAB_CODE_MESSAGE = "message"
        const val TAB_CODE_ANNOUNCEMENT = "announcement"

        val TAG: String? = MessageCenterActivity::class.simpleName
    }

    override fun getTag() = TAG
}
