/*
 * Shows a swipeable pager over an array of Parcelable items with a "current/total" label. The
 * array and the start position come from the "data" and "index" intent extras on first creation,
 * or from the saved state after recreation. The data is validated before any view is bound, and
 * onSaveInstanceState writes both values back under the same keys.
 */
package com.meldatra.house.ui.assessment

import android.os.Bundle
import android.os.Parcelable
import android.support.v4.view.ViewPager
import android.widget.TextView
import android.widget.Toast

import com.meldatra.house.R
import com.meldatra.house.ui.CommonBaseActivity
import com.meldatra.house.utils.UiHelper

class GalleryActivity : CommonBaseActivity() {


    private lateinit var mData: Array<Parcelable>
    private var mIndex: Int = 0

    /**
     * 创建页面方法
     */
    override fun onCreate (savedInstanceState:Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)
        UiHelper.setNavigationBarColor(
                super.getWindow(),
                0)

        // A null bundle means a fresh start, so the intent supplies the data. Otherwise the saved
        // page is restored, which keeps the user's position across recreation.
        if (savedInstanceState == null) {
            this.mData = intent.getParcelableArrayExtra("data")
            this.mIndex = intent.getIntExtra("index", 0)
        } else {
            mData = savedInstanceState.getParcelableArray("data")
            mIndex = savedInstanceState.getInt("index")

        }

        // An empty array, or any null element, shows an error toast and closes the screen before
        // the adapter is built.
        if (!dataCheck()) {
            Toast.makeText(this, "图片数据错误", Toast.LENGTH_LONG).show()
            this.finish()
        } else {

            var adapter = GalleryPagerAdapter(this,this.mData)
            this.findViewById<ViewPager>(R.id.pager).setAdapter(adapter)
            this.findViewById<ViewPager>(R.id.pager).addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    // mIndex tracks the visible page so that onSaveInstanceState can store it.
                    mIndex = position
                    // The label is 1-based: position 2 in a list of 5 shows "3/5".
                    this@GalleryActivity.findViewById<TextView>(R.id.pageNo).setText((mIndex + 1).toString() + "/" + mData.size)
                }
            })
            // The listener is added before this call, so jumping to a non-zero start index updates
            // mIndex and the label. Index 0 selects no new page, so the label is set here too.
            this.findViewById<ViewPager>(R.id.pager).setCurrentItem(this.mIndex)
            this.findViewById<TextView>(R.id.pageNo).setText((mIndex + 1).toString() + "/" + mData.size)
        }
    }

    /**
     * 获取状态栏颜色
     * @return
     * 颜色值
     */
    override fun getStatusBarColor (): Int {
        return 0
    }


    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        setTitle("图片预览")
    }


    /**
     * 数据检查
     * @return
     * 返回判断结果
     */
    private fun dataCheck(): Boolean {
        // Returns true only for a non-empty array with no null entries. For example, [a, null, b]
        // gives false, and [a] gives true.
        var result = false
        if (this.mData != null && this.mData.size!=0) {
            var retFlag = true
            for (ite in this.mData) {
                if (ite == null) {
                    retFlag = false
                    break
                }
            }
            result = retFlag
        }

        return result
    }

    /**
     * 保存页面状态
     * @param outState
     *
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // These keys must match the ones read in onCreate's restore branch, or the restored array
        // and page would be lost.
        outState?.putParcelableArray("data", this.mData)
        outState?.putInt("index", this.mIndex)
    }

    override fun getTag(): String? {
        return Companion.TAG
    }

    companion object {
        var TAG: String? = GalleryActivity::class.simpleName
    }


}
