/*
 * Shows the entry screen for the property-valuation flow with two choices. The photo-certification
 * layout is given a click listener but is hidden right after, so only the manual-entry layout,
 * which opens UploadHouseInfoActivity, can be reached. The screen title is set in onPostCreate.
 */
package com.meldatra.house.ui.assessment

import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.View

import com.meldatra.house.R
import com.meldatra.house.ui.CommonBaseActivity

class AssessmentEntryActivity : CommonBaseActivity() {
    override fun getTag(): String? {
        return Companion.TAG
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both layouts are looked up from this content view, so this call must come before the
        // findViewById calls below.
        setContentView(R.layout.activity_assessment_entry)

        //拍照认证
        findViewById<ConstraintLayout>(R.id.captureCertificateLayout).setOnClickListener {
            //跳转拍照认证界面
            startActivity(Intent(this@AssessmentEntryActivity,UploadAssessmentActivity::class.java))
        }

        //屏蔽拍照认证
        findViewById<ConstraintLayout>(R.id.captureCertificateLayout).visibility=View.GONE

        //录入认证
        findViewById<ConstraintLayout>(R.id.inputCertificateLayout).setOnClickListener {
            //跳转录入认证界面
            startActivity(Intent(this@AssessmentEntryActivity,UploadHouseInfoActivity::class.java))
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        setTitle("房产询价")
    }

    companion object {
        val TAG: String? = AssessmentEntryActivity::class.simpleName
    }
}
