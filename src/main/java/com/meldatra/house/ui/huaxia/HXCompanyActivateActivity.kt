/*
 * Shows a company account's activation details: the account number, the bank, an optional notice
 * and an amount. Once the activity is created, a posted Runnable starts the refresh spinner and
 * calls getInfo. A pull on swipe_refresh_layout calls getInfo again. getInfo fetches the data as
 * HttpResult<JSONObject> through HXCompanyInfoTypeReference and ParserFunction. The
 * BusinessFunction then fills the text views on success, and the result goes to a RefreshObserver
 * that is tied to mObservers and the same layout. onDestroy clears the pull listener.
 */
package com.meldatra.house.ui.huaxia

import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.alibaba.fastjson.JSONObject
import com.hack.Hack
import com.meldatra.house.R
import com.meldatra.house.net.HttpResult
import com.meldatra.house.net.NetRequest
import com.meldatra.house.net.function.BusinessFunction
import com.meldatra.house.net.function.ParserFunction
import com.meldatra.house.net.observer.RefreshObserver
import com.meldatra.house.ui.CommonBaseActivity
import com.meldatra.house.utils.BusinessHelper
import com.meldatra.house.widget.refresh.SwipeRefreshLayout
import com.meldatra.house.widget.refresh.SwipeRefreshLayoutDirection
import kotlinx.android.synthetic.main.activity_hx_comapny_activate.*

class HXCompanyActivateActivity : CommonBaseActivity() {

    companion object {
        /**
         * Mutable companion value that getTag returns, so every instance reports the same tag.
         */
        var TAG = HXCompanyActivateActivity::class.java.simpleName

        init {
            // Runs only below API 21, and any Throwable thrown while touching Hack is caught and
            // ignored, so this block can never make class or object initialisation fail.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                try {
                    println(Hack::class.java)
                } catch (e: Throwable) {
                }
            }
        }
    }

    init {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                println(Hack::class.java)
            } catch (e: Throwable) {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_hx_comapny_activate)
        // Each pull calls getInfo with no other state, so every refresh refetches and rewrites all
        // four views.
        swipe_refresh_layout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            init {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        println(Hack::class.java)
                    } catch (e: Throwable) {
                    }
                }
            }

            override fun onRefresh(direction: SwipeRefreshLayoutDirection?) {
                getInfo()
            }
        })
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        title = "激活账户"
        // Posting to the view queues the first load to run after the layout is attached, not
        // inside onPostCreate itself.
        swipe_refresh_layout.post(object : Runnable {
            init {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        println(Hack::class.java)
                    } catch (e: Throwable) {
                    }
                }
            }

            override fun run() {
                // The spinner is started by hand here only; pull-to-refresh shows it through the
                // layout itself.
                swipe_refresh_layout.startRefreshing()
                getInfo()
            }
        })
    }


    // A new request is built on every call; ParserFunction runs first, then this BusinessFunction
    // maps the parsed result to a direction for RefreshObserver.
    private fun getInfo() {
        NetRequest.create("https://www.loan-portal.example/app/ajax/hx/accout/firstpay/info", HXCompanyInfoTypeReference())
                .build()
                .compose(ParserFunction())
                .map(object : BusinessFunction<HttpResult<JSONObject>,
                        SwipeRefreshLayoutDirection>() {
                    init {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            try {
                                println(Hack::class.java)
                            } catch (e: Throwable) {
                            }
                        }
                    }

                    override fun onSuccess(httpResult: HttpResult<JSONObject>): SwipeRefreshLayoutDirection {
                        if (errorCode == 0) {
                            val jo = httpResult.data
                            // A success with null data leaves whatever the views already show.
                            if (jo != null) {
                                val tip = jo.getString("dealMsg")
                                // A null or empty dealMsg hides the notice; the Elvis operator
                                // keeps the text non-null when the key is absent.
                                error_tip_text_view.visibility = if (TextUtils.isEmpty(tip)) View.GONE else View.VISIBLE
                                error_tip_text_view.text = tip ?: ""
                                account_text_view.text = jo.getString("accountNo") ?: ""
                                bank_text_view.text = jo.getString("openBk") ?: ""
                                // fastjson's getLongValue yields 0 for a missing or null transAmt,
                                // so both cases leave the amount blank; any other value goes
                                // through BusinessHelper.formatAmountCent2Yuan with 元 appended.
                                val amount = jo.getLongValue("transAmt")
                                amount_text_view.text = if (amount == 0L) "" else BusinessHelper.formatAmountCent2Yuan(amount) + "元"
                            }
                        } else {
                            toastErrorMessage()
                        }
                        // TOP is returned on both success and error, so RefreshObserver always
                        // receives the same direction.
                        return SwipeRefreshLayoutDirection.TOP
                    }
                })
                .subscribe(RefreshObserver(mObservers, swipe_refresh_layout))
    }

    override fun onDestroy() {
        super.onDestroy()
        // The anonymous listener calls getInfo on this activity, so dropping it keeps the layout
        // from holding the destroyed activity.
        swipe_refresh_layout.onRefreshListener = null
    }

    override fun getTag(): String {
        return TAG
    }
}
