/*
 * Waits for the outcome of a repayment by asking the server about one charge number every three
 * seconds while the screen is in the foreground. A CycleHandler message triggers getResult, whose
 * response either opens RepaymentResultActivity with the returned code and closes this screen,
 * queues the next poll, or shows an error. onResume starts the cycle and onPause removes any
 * queued message, so no poll is queued while the screen is hidden. The charge number comes from
 * the intent on first start and from saved state afterwards.
 */
package com.meldatra.house.ui.huaxia

import android.app.Activity
import android.arch.lifecycle.Lifecycle
import android.os.Bundle
import android.os.Handler
import android.os.Message

import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.TypeReference
import com.meldatra.house.R
import com.meldatra.house.net.HttpResult
import com.meldatra.house.net.NetRequest
import com.meldatra.house.net.NullObject
import com.meldatra.house.net.function.BusinessFunction
import com.meldatra.house.net.function.ParserFunction
import com.meldatra.house.net.observer.DialogFragmentObserver
import com.meldatra.house.ui.CommonBaseActivity
import com.meldatra.house.ui.pay.RepaymentResultActivity

import java.lang.ref.WeakReference

class HXRechargeResultActivity : CommonBaseActivity() {

    /**
     * Set in onCreate and nulled in onDestroy, so every ?.run call on it becomes a no-op once the
     * activity is destroyed.
     */
    private var mHandler: CycleHandler? = null

    private var mChargeNumber: String = ""

    override fun getTag(): String {
        return HXRechargeResultActivity.TAG
    }

    companion object {
        const val CHARGE_NUMBER = "chargeNumber"
        /**
         * LOAD is the code that keeps polling going, while FAIL is among the codes that end it.
         */
        const val FAIL = 157
        const val LOAD = 155
        val TAG = HXRechargeResultActivity::class.java.simpleName!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hx_recharge_result)
        mHandler = CycleHandler(this)
        mChargeNumber = if (savedInstanceState == null) intent.getStringExtra(CHARGE_NUMBER) else savedInstanceState.getString(CHARGE_NUMBER)
        // The caller receives RESULT_OK however this screen is closed, since nothing here changes
        // the result later.
        setResult(Activity.RESULT_OK)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        title = "我要还款"
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.run { putString(CHARGE_NUMBER, mChargeNumber) }
    }

    override fun onResume() {
        super.onResume()
        // The first poll goes out 3000 ms after the screen resumes, not immediately.
        mHandler?.run { sendEmptyMessageDelayed(CycleHandler.WHAT_CYCLE, CycleHandler.CYCLE_TIME) }
    }

    override fun onPause() {
        super.onPause()
        mHandler?.run { removeMessages(CycleHandler.WHAT_CYCLE) }
    }

    private fun getResult() {
        NetRequest.create<JSONObject>("https://www.lending-app.example/app/ajax/loan/repay/result", object : TypeReference<HttpResult<JSONObject>>() {})
                .addParameter(CHARGE_NUMBER, mChargeNumber).build()
                .compose(ParserFunction())
                .map(object : BusinessFunction<HttpResult<JSONObject>, NullObject>() {
                    override fun onSuccess(httpResult: HttpResult<JSONObject>): NullObject {
                        when (httpResult.errorCode) {
                            // These codes end the wait: the result screen is opened with
                            // FROM_RECHARGE and the returned code, and this screen finishes, so no
                            // further poll is queued by this response.
                            RepaymentResultActivity.LOAD, FAIL, RepaymentResultActivity.FAIL, RepaymentResultActivity.SUCCESS -> {
                                RepaymentResultActivity.startActivity(this@HXRechargeResultActivity, mChargeNumber, RepaymentResultActivity.FROM_RECHARGE, httpResult.errorCode)
                                finish()
                            }
                            // LOAD means no final result yet, so the next poll is queued only
                            // after this response arrives, while the screen is shown and has
                            // none queued (a resume during the request queued one).
                            LOAD -> mHandler?.run { if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && !hasMessages(CycleHandler.WHAT_CYCLE)) sendEmptyMessageDelayed(CycleHandler.WHAT_CYCLE, CycleHandler.CYCLE_TIME) }
                            else -> super.toastErrorMessage()
                        }
                        return NullObject.NULL_OBJECT
                    }
                }).subscribe(DialogFragmentObserver(this@HXRechargeResultActivity.mObservers, this@HXRechargeResultActivity))
    }

    override fun onDestroy() {
        super.onDestroy()
        mHandler = null
    }

    /**
     * Holds the activity only weakly, so a queued message does not keep a finished activity alive;
     * if the activity has been collected, the message is dropped.
     */
    private class CycleHandler(activity: HXRechargeResultActivity) : Handler() {
        private val mWeakReference = WeakReference(activity)

        companion object {
            const val CYCLE_TIME = 3000L
            const val WHAT_CYCLE = 0
        }

        override fun handleMessage(msg: Message?) {
            // Each message sends exactly one request; the following one is queued by the LOAD
            // branch of getResult, not here.
            mWeakReference.get()?.getResult()
        }
    }
}
