/*
 * Shows the activity_with_draw layout and sets the screen title in onPostCreate, after the base
 * class's own post-create step has run; getTag hands the class's simple name to the base class.
 */
package com.meldatra.house.ui.pay

import android.os.Bundle

import com.meldatra.house.R
import com.meldatra.house.ui.CommonBaseActivity

class WithDrawActivity : CommonBaseActivity() {

    companion object {
        val TAG: String = WithDrawActivity::class.simpleName!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_with_draw)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        title = "取现"
    }

    override fun getTag(): String {
        return TAG
    }
}
