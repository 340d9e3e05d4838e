/*
 * Shows the result of a query, chosen by an integer status taken from the launching intent or
 * restored from saved state, along with an optional reason text. Status 1 inflates the success
 * layout. Any other value inflates the unsuccessful layout, and then 0 or -1 picks the setup that
 * fills its image, texts and button. onSaveInstanceState writes the same "status" and "reason"
 * keys that onCreate reads, so the same screen comes back after recreation.
 */
package com.meldatra.house.ui.assessment

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.meldatra.house.R
import com.meldatra.house.common.AppHelper
import com.meldatra.house.ui.CommonBaseActivity

class ResultQueryActivity : CommonBaseActivity() {
    companion object {
        var TAG: String? = ResultQueryActivity::class.simpleName
        var STATUS_SUCCESS: Int = 1
        var STATUS_PENDING: Int = 0
        var STATUS_FAILED: Int = -1
    }

    /**
     * Starts at 0, which equals STATUS_PENDING.
     */
    private var mStatus: Int = 0
    private var mReason: String? = null
    private var mButton: TextView? = null
    private var mTextView: TextView? = null
    private var mImageView: ImageView? = null
    private var mStatusStrView: TextView? = null

    override fun getTag(): String? {
        return TAG
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            // A missing "status" extra falls back to 0, so a bare launch shows the pending screen.
            mStatus = intent.getIntExtra("status", 0)
            mReason = intent.getStringExtra("reason")
        } else {
            mStatus = savedInstanceState.getInt("status")
            mReason = savedInstanceState.getString("reason")
        }
        // Both branches set mTextView and mButton, but only the unsuccessful layout also binds the
        // image and status views that the setup methods fill.
        if (mStatus == STATUS_SUCCESS) {
            setContentView(R.layout.activity_result_success)
            mTextView = findViewById(R.id.text)
            mButton = findViewById<TextView>(R.id.button)
            successSetup()
        } else {
            setContentView(R.layout.activity_result_unsuccess)
            mImageView = findViewById(R.id.img)
            mStatusStrView = findViewById(R.id.statusStr)
            mTextView = findViewById(R.id.text)
            mButton = findViewById(R.id.button)
            // A status other than 0 or -1 keeps the unsuccessful layout with whatever content it
            // has by default.
            if (mStatus == STATUS_PENDING) {
                pendingSetup()
            } else if (mStatus == STATUS_FAILED) {
                failedSetup()
            }

        }

        // The safe call skips the listener when the current layout has no such button. When it
        // does, it opens the main screen on the "home" tab and closes this one.
        findViewById<Button>(R.id.borrow)?.setOnClickListener {
            val intent = AppHelper.makeMainIntent(this@ResultQueryActivity)
            intent.putExtra("tab_code", "home")
            startActivity(intent)
            finish()
        }
    }


    private fun pendingSetup() {
        mImageView?.setImageDrawable(resources.getDrawable(R.drawable.querying))
        mStatusStrView?.text = "询价中，请稍候"
        mTextView?.text = "稍后请在\"我的-房产询价结果\"查看结果"
        mButton?.text = "查看详情"
        mButton?.setOnClickListener {
            // finish() removes this screen, so pressing back from the details list does not return
            // here.
            this@ResultQueryActivity.startActivity(Intent(this@ResultQueryActivity, MyAssessmentActivity::class.java))
            finish()
        }
    }

    private fun failedSetup() {
        mImageView?.setImageDrawable(resources.getDrawable(R.drawable.query_failed))
        mStatusStrView?.text = "暂无报价"
        // isEmpty is true for both null and "", so a missing reason hides the view instead of
        // showing a blank line.
        if (TextUtils.isEmpty(mReason)) {
            findViewById<TextView>(R.id.reason).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.reason).text = mReason
            findViewById<TextView>(R.id.reason).visibility = View.VISIBLE
        }

        mTextView?.text = "您可以修改信息进行再次询价"
        mButton?.text = "再次询价"
        mButton?.setOnClickListener {
            // Opens the entry screen for a new query and closes this one.
            this@ResultQueryActivity.startActivity(Intent(this@ResultQueryActivity, AssessmentEntryActivity::class.java))
            finish()
        }
    }

    private fun successSetup() {

    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        outState?.putInt("status", mStatus)
        outState?.putString("reason", mReason)
    }

    /**
     * The title is set here, after onCreate has inflated the layout for this status.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        title = "询价结果"
    }
}
