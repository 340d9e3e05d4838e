/*
 * Shows an account detail screen for a role that start() passes as the user_role extra.
 * onPostCreate copies that extra into the shared companion userRole and posts refreshData.
 * onResume also refreshes when PageReferenceManager has no entry for mPageId or marks it
 * NEED_TO_REFRESH. refreshData sends userRole to the detail endpoint and fills the header
 * balances, the phone number and the authorisation text. For borrowers only, it switches between
 * the transaction-log and activate buttons. onClick opens a separate screen or web page for each
 * row.
 */
package com.meldatra.house.ui.huaxia

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import com.hack.Hack
import com.meldatra.house.R
import com.meldatra.house.common.AppHelper
import com.meldatra.house.common.PageReferenceManager
import com.meldatra.house.entity.huaxia.HXDetailEntity
import com.meldatra.house.entity.user.User
import com.meldatra.house.net.HttpResult
import com.meldatra.house.net.NetRequest
import com.meldatra.house.net.function.BusinessFunction
import com.meldatra.house.net.function.ParserFunction
import com.meldatra.house.net.observer.RefreshObserver
import com.meldatra.house.ui.CommonBaseActivity
import com.meldatra.house.ui.pay.TransactionListActivity
import com.meldatra.house.widget.refresh.SwipeRefreshLayout
import com.meldatra.house.widget.refresh.SwipeRefreshLayoutDirection
import kotlinx.android.synthetic.main.activity_hx_detail.*

class HXDetailActivity : CommonBaseActivity(), View.OnClickListener {

    companion object {
        /**
         * Companion state shared by all instances and kept between launches: it starts at -1, and
         * a launch without the extra keeps the last role read (a 2 from one launch stays 2 for the
         * next launch without the extra).
         */
        var userRole = -1

        init {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                try {
                    println(Hack::class.java)
                } catch (e: Throwable) {
                }
            }
        }

        /**
         * Any caller opens the screen through this method so the role travels as the user_role
         * extra that onPostCreate reads.
         */
        fun start(context: Context?,
                  userRole:
                  Int) {
            val intent = Intent(context, HXDetailActivity::class.java)
            intent.putExtra("user_role", userRole)
            context?.startActivity(intent)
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

        setContentView(R.layout.activity_hx_detail)
        transaction_log_btn.setOnClickListener(this)
        activate_btn.setOnClickListener(this)
        hx_bank_card.setOnClickListener(this)
        hx_reset_password.setOnClickListener(this)
        hx_phone_number.setOnClickListener(this)
        hx_authorized.setOnClickListener(this)
        val user = User.getInstance()
        // Accounts whose id5Status is not personal never see the reset-password and phone rows, so
        // their click branches cannot fire.
        if (user.getId5Status() != User.TYPE_PERSONAL) {
            hx_reset_password.visibility = View.GONE
            hx_phone_number.visibility = View.GONE
        }
        swipe_refresh.setColorSchemeResources(
                R.color.swipe_color_1,
                R.color.swipe_color_2,
                R.color.swipe_color_3,
                R.color.swipe_color_4
        )
        // Pull-to-refresh goes to the same refreshData as the first load and onResume.
        swipe_refresh.onRefreshListener = object : SwipeRefreshLayout.OnRefreshListener {
            init {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        println(Hack::class.java)
                    } catch (e: Throwable) {
                    }
                }
            }

            override fun onRefresh(direction: SwipeRefreshLayoutDirection?) {
                refreshData()
            }

        }

    }

    @SuppressLint("SetTextI18n")
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // The current companion value is the default, so a missing extra does not reset the role
        // to -1.
        userRole = intent.getIntExtra("user_role", userRole)
        // Posted so the first request starts after the layout is attached; userRole is already set
        // by then.
        swipe_refresh.post { refreshData() }
    }

    override fun onResume() {
        super.onResume()
        val pi = PageReferenceManager.getPageInfo(mPageId)
        // A missing page entry counts the same as a refresh request.
        if (pi == null || pi.state == PageReferenceManager.PageInfo.StateRefresh.NEED_TO_REFRESH) {
            refreshData()
        }
    }

    private fun refreshData() {
        // Unlike the company activation screen, refreshData starts the spinner itself, so every
        // caller (post, pull and onResume) shows it.
        swipe_refresh.startRefreshing()
        NetRequest.create("https://www.loan-portal.example/app/ajax/account/secret/detail", HXDetailEntityTypeReference())
                .addParameter("userRole", userRole.toString())
                .build()
                .compose(ParserFunction())
                .map(object :
                        BusinessFunction<HttpResult<HXDetailEntity>,
                                SwipeRefreshLayoutDirection>() {
                    init {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            try {
                                println(Hack::class.java)
                            } catch (e: Throwable) {
                            }
                        }
                    }

                    @SuppressLint("SetTextI18n")
                    override fun onSuccess(httpResult: HttpResult<HXDetailEntity>):
                            SwipeRefreshLayoutDirection {
                        if (httpResult.errorCode == 0) {
                            val entity = httpResult.data
                            header_view.showBalanceInfo(entity.balanceBorrower,
                                    entity.blockedBalanceBorrower,
                                    entity.currentBalanceBorrower)
                            hx_phone_text_view.text = entity.hxMobile
                            // When authorised, the amount and end date are joined, so an amount of
                            // 50 shows as 50万，followed by the end date; otherwise 已关闭 is shown.
                            hx_auth_info_text_view.text = if (entity.isAuthorized) (entity.payFeeAndRepayAuthAmt.toString() + "万，" + entity.payFeeAndRepayAuthEndDate) else "已关闭"
                            // Only the borrower switches between the two buttons; other roles keep
                            // the layout's visibility.
                            if (userRole == User.ROLE_BORROWER) {
                                val user = User.getInstance()
                                // A company account whose activation status is UNACTIVATE gets the
                                // activate button in place of the transaction log; any other
                                // borrower gets the log.
                                if (user.getId5Status() == User.TYPE_COMPANY && entity.companyHxAccountActivationStatus == HXDetailEntity.UNACTIVATE) {
                                    transaction_log_btn.visibility = View.GONE
                                    activate_btn.visibility = View.VISIBLE
                                } else {
                                    transaction_log_btn.visibility = View.VISIBLE
                                    activate_btn.visibility = View.GONE
                                }
                            }
                        } else {
                            toastErrorMessage()
                        }
                        // TOP is returned on both branches, for RefreshObserver.
                        return SwipeRefreshLayoutDirection.TOP
                    }
                })
                .subscribe(RefreshObserver(mObservers, swipe_refresh))
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.transaction_log_btn -> startActivity(Intent(this, TransactionListActivity::class.java))
            R.id.activate_btn -> {
                startActivity(Intent(this, HXCompanyActivateActivity::class.java))
            }
            R.id.hx_authorized -> {
                startActivity(Intent(this, HXTradeTrustActivity::class.java))
            }
            R.id.hx_phone_number -> {
                startActivity(Intent(this, HXPhoneAuthenticationStep1Activity::class.java))
            }
            R.id.hx_bank_card -> {
                // The current userRole is put into the web page's query string, so the page opens
                // for the same role this screen loaded.
                AppHelper.startWebView(this, "", "https://www.loan-portal.example/app/static/#/addbank?userRole=$userRole")
            }
            R.id.hx_reset_password -> {
                startActivity(Intent(this, HxResetPayPasswordActivity::class.java))
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The anonymous listener calls refreshData on this activity; clearing it stops the layout
        // from keeping the destroyed activity.
        swipe_refresh.onRefreshListener = null
    }

    override fun getTag(): String {
        // Unlike the company activation screen, the tag is computed from the class name on each
        // call and not kept in a companion value.
        return HXDetailActivity::class.java.simpleName
    }
}
