/*
 * Shows the result of a repayment or a recharge and keeps asking the server while the result is
 * still pending. Launch values come from the intent extras, or from saved state after recreation.
 * mType controls the screen: a final code draws the result in onPostCreate, and LOAD makes
 * onResume arm CycleHandler, whose delayed message calls getResult. Each response replaces mType
 * and then either schedules one more poll, redraws the screen or shows an error toast. onPause
 * cancels the queued poll, and onDestroy drops the handler so the chain ends.
 */
package com.meldatra.house.ui.pay

import android.app.Activity
import android.arch.lifecycle.Lifecycle
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.annotation.IntDef
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.view.View

import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.TypeReference
import com.meldatra.house.R
import com.meldatra.house.common.AppHelper
import com.meldatra.house.net.HttpResult
import com.meldatra.house.net.NetRequest
import com.meldatra.house.net.NullObject
import com.meldatra.house.net.function.BusinessFunction
import com.meldatra.house.net.function.ParserFunction
import com.meldatra.house.net.observer.DialogFragmentObserver
import com.meldatra.house.ui.CommonBaseActivity
import com.meldatra.house.ui.huaxia.HXRechargeResultActivity
import com.meldatra.house.utils.BusinessHelper

import java.lang.ref.WeakReference

class RepaymentResultActivity : CommonBaseActivity() {

    /**
     * Created on the first resume in LOAD state and reused afterwards. It is set to null in
     * onDestroy, and getResult checks for that before it reschedules.
     */
    private var mHandler: CycleHandler? = null

    /**
     * Identifier sent to the result query; its parameter name depends on mFrom.
     */
    private var mParam: String = ""

    /**
     * Sent as "terms" only when mFrom is FROM_REPAYMENT.
     */
    private var mTerms: String = ""

    private var mFrom: Int = -1

    /**
     * Holds the launch value at first, then each server errorCode. It stays -1 when the extra is
     * missing, which draws no result and starts no polling.
     */
    private var mType: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_repayment_result)
        // A fresh launch reads the intent, and a recreation reads the saved values. This way a
        // status already updated by polling survives a rotation instead of going back to the
        // launch value.
        if (null == savedInstanceState) {
            mParam = intent.getStringExtra("param")
            mTerms = intent.getStringExtra("terms")
            mFrom = intent.getIntExtra("from", -1)
            mType = intent.getIntExtra("type", -1)
        } else {
            mParam = savedInstanceState.getString("param")
            mTerms = savedInstanceState.getString("terms")
            mFrom = savedInstanceState.getInt("from")
            mType = savedInstanceState.getInt("type")
        }

        // Default button action, which refreshView replaces only in the recharge-failure case.
        findViewById<Button>(R.id.btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                AppHelper.startWebView(this@RepaymentResultActivity, "我的借款",
                    "https://www.loan-platform.example/app/static/#/loanlist")
            }
        })
        // Set up front so the caller gets RESULT_OK whatever the outcome, but only when launched
        // from repayment.
        if (mFrom == FROM_REPAYMENT) {
            setResult(Activity.RESULT_OK)
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        title = "我要还款"
        // Only final codes redraw here. LOAD keeps the layout's default content, and any other
        // value leaves it untouched.
        when (mType) {
            HXRechargeResultActivity.FAIL, FAIL, SUCCESS -> {
                refreshView(mType)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // mType is saved as last updated, so a recreated screen polls again only if the status was
        // still LOAD.
        outState.putString("param", mParam)
        outState.putString("terms", mTerms)
        outState.putInt("from", mFrom)
        outState.putInt("type", mType)
    }

    override fun onResume() {
        super.onResume()
        // Each resume in LOAD state queues one delayed poll, so the first query runs 3000 ms after
        // the screen becomes visible.
        if (mType == LOAD) {
            if (null == mHandler) {
                mHandler = CycleHandler(this)
            }
            mHandler!!.sendEmptyMessageDelayed(CycleHandler.WHAT_CYCLE, CycleHandler.CYCLE_TIME)
        }
    }

    override fun onPause() {
        super.onPause()
        // Removing the queued message stops polling while the screen is hidden; onResume queues it
        // again.
        if (mType == LOAD && null != mHandler) {
            mHandler!!.removeMessages(CycleHandler.WHAT_CYCLE)
        }
    }

    private fun getResult() {
        // Example: FROM_REPAYMENT with param "12" and terms "3" sends loanId=12 and terms=3. Any
        // other mFrom sends chargeNumber=12 with no terms.
        val paramName = if (mFrom == FROM_REPAYMENT) {
            "loanId"
        } else {
            "chargeNumber"
        }
        val request = NetRequest.create("https://www.loan-platform.example/app/ajax/loan/repay/result" ,
            object : TypeReference<HttpResult<JSONObject>>(){}).addParameter(paramName, mParam)
        if (mFrom == FROM_REPAYMENT) {
            request.addParameter("terms",mTerms)
        }
        // onSuccess returns NullObject.NULL_OBJECT, so the observer gets no data; every screen
        // update happens inside onSuccess.
        request.build().compose(ParserFunction())
            .map(object : BusinessFunction<HttpResult<JSONObject>, NullObject>() {
                override fun onSuccess(httpResult: HttpResult<JSONObject>): NullObject {
                    // Stored before branching, so later resumes and saved state follow the newest
                    // server status.
                    mType = httpResult.errorCode
                    // A code that is neither LOAD nor final shows a toast. Because mType now holds
                    // that code, onResume no longer polls.
                    when (mType) {
                        LOAD -> {
                            // Each LOAD response schedules exactly one more poll, making a
                            // self-renewing 3 s chain, while the screen is shown and none is queued
                            // (a resume during the request queued one); once onDestroy clears
                            // mHandler, the chain stops here.
                            if (mHandler != null && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && !mHandler!!.hasMessages(CycleHandler.WHAT_CYCLE)) {
                                mHandler!!.sendEmptyMessageDelayed(CycleHandler.WHAT_CYCLE, CycleHandler.CYCLE_TIME)
                            }
                        }
                        HXRechargeResultActivity.FAIL, FAIL, SUCCESS -> {
                            refreshView(mType)
                        }
                        else -> toastErrorMessage()
                    }

                    return NullObject.NULL_OBJECT
                }
            }).subscribe(DialogFragmentObserver(mObservers, this))
    }

    /**
     * Fills the image, title, hint and button for one final code; any other value changes nothing.
     */
    private fun refreshView(type: Int) {
        when (type) {
            // recharge failed
            HXRechargeResultActivity.FAIL -> {
                // The hint is cleared and the button is rebound to finish this screen, which
                // returns to the caller to try again.
                findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.repayment_result_fail)
                findViewById<TextView>(R.id.titleTextView).text = "充值处理失败"
                findViewById<TextView>(R.id.hintTextView).text = ""
                findViewById<Button>(R.id.btn).text = "再次还款"
                findViewById<Button>(R.id.btn).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        finish()
                    }
                })
            }
            FAIL -> {
                // Keeps the default button and puts the syd_phone string into the hint.
                findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.repayment_result_fail)
                findViewById<TextView>(R.id.titleTextView).text = "还款处理失败"
                findViewById<TextView>(R.id.hintTextView).text = "请联系客服" + getString(R.string.syd_phone)
            }
            SUCCESS -> {
                // Clears the hint and keeps the default button.
                findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.repayment_result_success)
                findViewById<TextView>(R.id.titleTextView).text = "还款处理成功"
                findViewById<TextView>(R.id.hintTextView).text = ""
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Runs on every destroy, including recreation after a configuration change.
        BusinessHelper.triggerAfterUserStatusChanged()
        // With the reference cleared, a response that arrives after destroy skips rescheduling in
        // getResult.
        mHandler = null
    }

    override fun getTag(): String {
        return TAG
    }

    /**
     * Polls the repayment result while it is still being processed,
     * holding the activity only weakly.
     */
    private class CycleHandler(activity: RepaymentResultActivity) :
        Handler() {

        /**
         * The weak reference lets the activity be collected while a message is still queued. Once
         * it is cleared, handleMessage does nothing.
         */
        private val mWeakReference = WeakReference(activity)

        /**
         * Any message received triggers one result query.
         */
        override fun handleMessage(msg: Message?) {
            mWeakReference.get()?.getResult()
        }

        companion object {
            /**
             * Delay between polls, in milliseconds.
             */
            const val CYCLE_TIME = 3000L
            const val WHAT_CYCLE = 0
        }
    }

    /**
     * Lets lint check that the from argument is FROM_REPAYMENT or FROM_RECHARGE.
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(FROM_REPAYMENT, FROM_RECHARGE)
    annotation class From

    companion object {

        /**
         * Compared with the server's errorCode: LOAD keeps polling, while FAIL and SUCCESS are
         * drawn as final.
         */
        const val LOAD = 156
        const val FAIL = 160
        const val SUCCESS = 173

        const val FROM_REPAYMENT = 1
        const val FROM_RECHARGE = 2

        private val TAG = RepaymentResultActivity::class.java.simpleName!!

        /**
         * type sets the first screen: LOAD starts polling, and a final code shows the result at
         * once. terms defaults to empty and is sent only for FROM_REPAYMENT.
         */
        fun startActivity(context: Context, param: String, @From from: Int, type: Int, terms: String = "") {
            val intent = Intent(context, RepaymentResultActivity::class.java)
            intent.putExtra("param", param)
            intent.putExtra("terms", terms)
            intent.putExtra("from", from)
            intent.putExtra("type", type)
            context.startActivity(intent)
        }
    }
}
