/*
 * Loads one valuation record by id from the server and fills the detail screen with it. The status
 * in the record picks the price text, which rows are shown and what the bottom button does. The id
 * comes from the intent on first launch, or from the saved state after the activity is recreated.
 * onSaveInstanceState writes it back under the same key. onPostCreate wires pull-to-refresh and
 * starts the first request. Each reply with errorCode 0 replaces mData and redraws everything
 * through refreshView.
 */
package com.meldatra.house.ui.assessment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.alibaba.fastjson.TypeReference
import com.meldatra.house.R
import com.meldatra.house.common.AppHelper
import com.meldatra.house.entity.AssessmentDetailEntity
import com.meldatra.house.entity.AssessmentDetailEntityWrapper
import com.meldatra.house.net.HttpResult
import com.meldatra.house.net.NetRequest
import com.meldatra.house.net.function.BusinessFunction
import com.meldatra.house.net.function.ParserFunction
import com.meldatra.house.net.observer.RefreshObserver
import com.meldatra.house.ui.CommonBaseActivity
import com.meldatra.house.utils.BusinessHelper
import com.meldatra.house.widget.HintDialogBuilder
import com.meldatra.house.widget.refresh.SwipeRefreshLayout
import com.meldatra.house.widget.refresh.SwipeRefreshLayoutDirection

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.HashMap

class MyAssessmentDetailActivity : CommonBaseActivity() {

    companion object {
        val TAG = MyAssessmentDetailActivity::class.simpleName

    }

    /**
     * Stays 0 when the intent has no extra; the request is still sent, with id "0".
     */
    private var id = 0L
    /**
     * Only refreshView and the listeners it installs read this field. They run after a successful
     * reply has assigned it, so the lateinit value is set by then.
     */
    private lateinit var mData: AssessmentDetailEntity
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        setContentView(R.layout.activity_my_assessment_detail)
        // A null bundle means a fresh launch; otherwise the id saved in onSaveInstanceState wins
        // over the intent.
        if (savedInstanceState == null) {
            id = intent.getLongExtra("assessment_detail_id", 0)
        } else {
            id = savedInstanceState.getLong("assessment_detail_id")
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // A pull in either direction reruns the same request. The direction argument is ignored.
        with(mSwipeRefreshLayout) {
            setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh(direction: SwipeRefreshLayoutDirection?) {

                    requestDetailData()
                }
            })
        }
        requestDetailData()
    }

    private fun requestDetailData() {

        var params = HashMap<String, String>()
        params.put("id", id.toString())

        // fastjson uses the anonymous TypeReference subclass to keep the full generic type at
        // runtime, so the JSON parses into HttpResult<AssessmentDetailEntityWrapper>.
        NetRequest.create("https://www.house-app.example/app/ajax/account/xz/detail", object : TypeReference<HttpResult<AssessmentDetailEntityWrapper>>() {

        })
                .addParameters(params)
                .build()
                .compose(ParserFunction())
                .map(object : BusinessFunction<HttpResult<AssessmentDetailEntityWrapper>, SwipeRefreshLayoutDirection>() {
                    // On a non-zero errorCode only a toast is shown, and the previous mData and
                    // views stay as they were. Either way, the layout's supported direction is
                    // handed on to RefreshObserver.
                    override fun onSuccess(httpResult: HttpResult<AssessmentDetailEntityWrapper>): SwipeRefreshLayoutDirection? {
                        if (httpResult.errorCode == 0) {
                            // data and vo are asserted non-null. A null throws here, before mData
                            // or the views change.
                            mData = httpResult.data!!.vo!!
                            refreshView()
                        } else {
                            toastErrorMessage()
                        }

                        return mSwipeRefreshLayout.getSupportDirection()
                    }
                })
                .safeSubscribe(RefreshObserver(mObservers, mSwipeRefreshLayout))
    }

    override fun resetStatusBarColor(): Boolean = false

    private fun refreshView() {
        // The statuses are LOADING, SUCCESS and FAIL of MyAssessmentActivity. Any other value
        // skips this block, so the button keeps its layout text and has no listener.
        when (mData.xzStatus) {
            MyAssessmentActivity.LOADING -> {
                findViewById<TextView>(R.id.mAllPriceView).text = "询值中"
                findViewById<RelativeLayout>(R.id.rlPerPriceView).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.rlAmountView).visibility = View.GONE
                findViewById<TextView>(R.id.btn).text = "重新询值"

                findViewById<TextView>(R.id.btn).setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        // The retry goes to the upload screen and closes this one, so Back does
                        // not return to the old record.
                        startActivity(Intent(this@MyAssessmentDetailActivity, UploadHouseInfoActivity::class.java))
                        finish()
                    }

                })
            }
            MyAssessmentActivity.SUCCESS -> {
                // Prices are in cents: 1000000 cents make one 万元. The rows and button text that a
                // pending status changed are restored, as a refresh may find the valuation done.
                findViewById<TextView>(R.id.mAllPriceView).text = "${mData.allPrice / 1000000}万元"
                findViewById<RelativeLayout>(R.id.rlPerPriceView).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.rlAmountView).visibility = View.VISIBLE
                findViewById<TextView>(R.id.btn).text = "立即借款"
                findViewById<TextView>(R.id.btn).setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        // Opens the main screen on its "home" tab; this screen stays on the back
                        // stack.
                        var intent = AppHelper.makeMainIntent(this@MyAssessmentDetailActivity)
                        intent.putExtra("tab_code", "home")
                        startActivity(intent)
                    }

                })
            }
            // With no price, this branch hides the same rows and offers the same retry as
            // LOADING.
            MyAssessmentActivity.FAIL -> {
                findViewById<TextView>(R.id.mAllPriceView).text = "暂无定价"
                findViewById<RelativeLayout>(R.id.rlPerPriceView).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.rlAmountView).visibility = View.GONE
                findViewById<TextView>(R.id.btn).text = "重新询值"

                findViewById<TextView>(R.id.btn).setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        startActivity(Intent(this@MyAssessmentDetailActivity, UploadHouseInfoActivity::class.java))
                        finish()
                    }

                })
            }
        }
        // The rows below are filled for every status, including the price rows that LOADING and
        // FAIL hide. The per-square-metre price goes through BusinessHelper, unlike the two
        // totals.
        findViewById<TextView>(R.id.mPerPriceView).text = "${BusinessHelper.formatAmountCent2Yuan(mData.perPrice)}元/平米"
        findViewById<TextView>(R.id.mLocationView).text = mData.locationInfo
        findViewById<TextView>(R.id.mHouseNumberView).text = "${mData.buildingNumber}栋"
        findViewById<TextView>(R.id.mAllFloorView).text = "${mData.buildingAllFloor}层"
        findViewById<TextView>(R.id.mFloorView).text = "${mData.buildingFloor}层"
        // houseSize is in hundredths of a square metre: 12345 becomes "123.45". With scale 2,
        // HALF_UP never actually rounds a whole number divided by 100.
        val area = BigDecimal(mData.houseSize).divide(BigDecimal(100), 2, RoundingMode.HALF_UP).toString()
        findViewById<TextView>(R.id.mHouseSizeView).text = "${area}平米"
        findViewById<TextView>(R.id.mFinishView).text = "${mData.finishTime}年"
        // Uses the same cents-to-万 scale as allPrice in the SUCCESS branch.
        findViewById<TextView>(R.id.mAmountView).text = "${mData.referPrice / 1000000}万"
        // Each refresh installs a new listener over the old one. The dialog reads mData.warnTxt at
        // click time, so it shows the text from the latest reply.
        findViewById<ImageView>(R.id.info_hint_icon).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                with(HintDialogBuilder(this@MyAssessmentDetailActivity)) {
                    setMessage(mData.warnTxt)
                    setPositiveButton("确定", null)
                    show()
                }
            }
        })
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // Uses the same key that onCreate reads, both from the intent and from the restored
        // bundle.
        outState?.let {
            it.putLong("assessment_detail_id", id)
        }
    }

    override fun getTag(): String? = TAG
}
