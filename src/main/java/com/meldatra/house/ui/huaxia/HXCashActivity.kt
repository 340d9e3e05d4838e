/*
 * Screen for withdrawing an account balance to a bank card, driven by two parallel loading
 * requests and one submit request. On start and on each pull-to-refresh, getDataFromNetwork merges
 * getCashInfo and getBankInfo. The first fills in the balance, the service fee and the default
 * card, then writes the balance into the amount field. The second fills the card list shown in the
 * bottom sheet dialog. Text watchers on the amount field recompute mActualAmt and decide whether
 * cashBtn is enabled, so they read whatever mAvailableAmt, mServiceFee and mHasBankInfo hold at
 * that moment. getCash posts the computed amount and chosen card, opens the returned page, and
 * onActivityResult closes the screen when that page reports success.
 */
package com.meldatra.house.ui.huaxia

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.TypeReference
import com.meldatra.house.R
import com.meldatra.house.common.AppHelper
import com.meldatra.house.entity.huaxia.HXBankInfoEntity
import com.meldatra.house.entity.huaxia.HXCashInfoEntity
import com.meldatra.house.entity.user.User
import com.meldatra.house.net.HttpResult
import com.meldatra.house.net.NetRequest
import com.meldatra.house.net.NullObject
import com.meldatra.house.net.function.BusinessFunction
import com.meldatra.house.net.function.ParserFunction
import com.meldatra.house.net.observer.DialogFragmentObserver
import com.meldatra.house.net.observer.RefreshObserver
import com.meldatra.house.ui.CommonBaseActivity
import com.meldatra.house.utils.BitmapUtil
import com.meldatra.house.utils.BusinessHelper
import com.meldatra.house.utils.ToastBuilder
import com.meldatra.house.widget.BottomSheetDialog
import com.meldatra.house.widget.CountTextWatcher
import com.meldatra.house.widget.recycler.BaseRecyclerAdapter
import com.meldatra.house.widget.recycler.RecyclerItemClickListener
import com.meldatra.house.widget.refresh.SwipeRefreshLayoutDirection

import io.reactivex.Observable

import kotlinx.android.synthetic.main.activity_hx_cash.*

import java.math.BigDecimal

class HXCashActivity : CommonBaseActivity() {
    /**
     * Withdrawable balance, in the same unit as the converted input. It starts at 0, so any
     * non-empty input exceeds it until getCashInfo succeeds.
     */
    private var mAvailableAmt = 0L

    /**
     * Created on first use so that it is built only after the activity exists. initBottomDialog
     * configures it once from onCreate.
     */
    private val mBottomDialog: BottomSheetDialog by lazy {
        BottomSheetDialog(this)
    }
    /**
     * Starts empty. getBankInfo replaces its contents on each successful load.
     */
    private val mBankAdapter: BankAdapter by lazy {
        BankAdapter(ArrayList())
    }
    /**
     * Set only by getCashInfo. The amount watcher enables cashBtn only when this is true.
     */
    private var mHasBankInfo: Boolean = false
    /**
     * Card id sent by getCash. It is set from the server default in getCashInfo, then overwritten
     * by a pick in the dialog. BankAdapter compares it to mark the chosen row.
     */
    private var mSelectedBankPrimaryId = 0L
    /**
     * Fee subtracted from the input. It is also sent unchanged as the charge parameter.
     */
    private var mServiceFee = 0L
    /**
     * Input minus fee, kept from the last valid input. getCash submits this value, not the raw
     * text.
     */
    private var mActualAmt: Long = 0

    private var mOrderId: String? = null

    companion object {
        val TAG: String = HXCashActivity::class.simpleName!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hx_cash)

        swipeRefreshLayout.setColorSchemeResources(
            R.color.swipe_color_1,
            R.color.swipe_color_2,
            R.color.swipe_color_3,
            R.color.swipe_color_4
        )
        // A manual pull reloads both the balance info and the card list.
        swipeRefreshLayout.setOnRefreshListener {
            getDataFromNetwork()
        }

        cashBtn.setOnClickListener {
            getCash()
        }

        cashEditText.addTextChangedListener(CountTextWatcher(-1, 2))

        // Revalidates on every edit. Each error branch disables cashBtn through errorTip.
        cashEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (TextUtils.isEmpty(s.toString())) {
                    actualTip(0)
                    cashBtn.isEnabled = false
                } else {
                    // The checks below run in order, so the limit error wins over the minimum
                    // error.
                    val inputCash = BusinessHelper.formatAmountYuan2Cent(s.toString())
                    if (inputCash > mAvailableAmt) {
                        errorTip("取现金额超限")
                    } else if ((BigDecimal(inputCash) - BigDecimal(mServiceFee)).toLong() < 100) {
                        errorTip("实际到账金额最低1元")
                    } else if (inputCash < 0) {
                        errorTip("请输入有效金额")
                    } else {
                        mActualAmt = (BigDecimal(inputCash) - BigDecimal(mServiceFee)).toLong()
                        actualTip(mActualAmt)
                        // A valid amount still cannot be submitted until a bound card is known.
                        cashBtn.isEnabled = mHasBankInfo
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // Rejects a leading "." and a leading "0" not followed by "."
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The cast assumes the Editable is a SpannableStringBuilder. Deleting start to
                // start + count removes only the characters just typed, so typing "5" after "0"
                // turns "05" back into "0".
                if (s.length == 1 && TextUtils.equals(s[0].toString(), ".")) {
                    (s as SpannableStringBuilder).delete(start, start + count)
                } else if (s.length == 2 && TextUtils.equals(s[0].toString(), "0") && !TextUtils.equals(s[1].toString(), ".")) {
                    (s as SpannableStringBuilder).delete(start, start + count)
                }
            }
        })

        // Company users cannot open the card picker: the arrow is hidden and the row is disabled.
        if (User.getInstance().id5Status == User.TYPE_COMPANY) {
            right_arrow.visibility = View.GONE
            bankInfoView.isEnabled = false
        } else {
            right_arrow.visibility = View.VISIBLE
            bankInfoView.isEnabled = true
        }
        bankInfoView.setOnClickListener {
            mBottomDialog.show()
        }

        // Runs after the click listener is set. The dialog is only shown on a click, so it is
        // fully built by then.
        initBottomDialog()
    }

    private fun initBottomDialog() {
        mBottomDialog.setCanceledOnTouchOutside(true)
        mBottomDialog.setContentView(R.layout.layout_choice_bank)
        mBottomDialog.findViewById<View>(R.id.cancel)!!.setOnClickListener {
            mBottomDialog.dismiss()
        }
        (mBottomDialog.findViewById<View>(R.id.choice_title)!! as TextView).text = "选择银行"
        // Starts card binding for the current role. The dialog stays open.
        mBottomDialog.findViewById<LinearLayout>(R.id.addBankView).setOnClickListener {
            HXHelper.bindCard(this, HXDetailActivity.userRole)
        }

        with(mBottomDialog.findViewById<View>(R.id.list)!! as RecyclerView) {
            layoutManager = LinearLayoutManager(this@HXCashActivity)

            addOnItemTouchListener(
                RecyclerItemClickListener(
                    this@HXCashActivity,
                    object : RecyclerItemClickListener.OnItemClickListener {
                        // Picking a card changes only the local selection and header. No request
                        // is sent until getCash.
                        override fun onItemClick(view: View, position: Int) {
                            val bankEntity: HXBankInfoEntity = mBankAdapter.getData()[position]
                            mSelectedBankPrimaryId = bankEntity.bankCardPrimaryId

                            BitmapUtil.into(this@HXCashActivity, bankEntity.logoUrl, logoImageView)
                            bankNameTextView.text = bankEntity.bankName + "(尾号${BusinessHelper.formatBankLast4Numbers(bankEntity.cardId)})"
                            // Rebinds every row so the check mark moves to the newly chosen card.
                            mBankAdapter.notifyDataSetChanged()
                            mBottomDialog.dismiss()
                        }
                    }
                )
            )

            adapter = mBankAdapter
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        title = "取现"

        // Posting waits until the layout is attached, so the refresh spinner can show before the
        // first load.
        swipeRefreshLayout.post {
            swipeRefreshLayout.startRefreshing()
            getDataFromNetwork()
        }
    }

    /**
     * Hides the computed amount and blocks submission until a later valid edit.
     */
    private fun errorTip(errorTip: String) {
        tipTextView.text = errorTip
        tipTextView.setTextColor(resources.getColor(R.color.orange_1))
        actualAmtTextView.visibility = View.INVISIBLE
        cashBtn.isEnabled = false
    }

    /**
     * Leaves cashBtn unchanged; the caller decides whether it is enabled.
     */
    private fun actualTip(acturalAmount: Long) {
        tipTextView.text = "实际到账："
        tipTextView.setTextColor(resources.getColor(R.color.third_text))
        actualAmtTextView.text = BusinessHelper.formatAmountCent2Yuan(acturalAmount) + "元"
        actualAmtTextView.visibility = View.VISIBLE
    }

    private fun getDataFromNetwork() {
        // mergeArrayDelayError lets one request finish even if the other fails. Errors are held
        // until both complete, and RefreshObserver then handles the combined stream.
        Observable.mergeArrayDelayError(
            getCashInfo(),
            getBankInfo()
        ).subscribeWith(RefreshObserver(mObservers, swipeRefreshLayout))
    }

    /**
     * Loads the balance, fee and default card for HXDetailActivity.userRole. Any non-zero
     * errorCode only shows a toast and keeps the previous values.
     */
    private fun getCashInfo(): Observable<SwipeRefreshLayoutDirection> = NetRequest.create("https://www.lending.example/app/ajax/account/transact/withdraw/info",
            object : TypeReference<HttpResult<HXCashInfoEntity>>() {})
            .addParameter("userRole", HXDetailActivity.userRole.toString()).build()
            .compose(ParserFunction())
            .map(object : BusinessFunction<HttpResult<HXCashInfoEntity>, SwipeRefreshLayoutDirection>() {
                override fun onSuccess(httpResult: HttpResult<HXCashInfoEntity>): SwipeRefreshLayoutDirection {
                    if (httpResult.errorCode == 0) {
                        val hxCashInfo: HXCashInfoEntity = httpResult.data

                        // A missing bank name or card number counts as no card. The previous
                        // mSelectedBankPrimaryId is kept, but mHasBankInfo blocks submission.
                        if (TextUtils.isEmpty(hxCashInfo.bankName) || TextUtils.isEmpty(hxCashInfo.cardId)) {
                            bankNameTextView.setText(R.string.no_bankcard)
                            bankNameTextView.setTextColor(resources.getColor(R.color.orange_1))
                            logoImageView.visibility = View.GONE

                            mHasBankInfo = false
                        } else {
                            logoImageView.visibility = View.VISIBLE
                            BitmapUtil.into(this@HXCashActivity, hxCashInfo.logoUrl, logoImageView)
                            bankNameTextView.text = hxCashInfo.bankName + "(尾号${BusinessHelper.formatBankLast4Numbers(hxCashInfo.cardId)})"
                            bankNameTextView.setTextColor(resources.getColor(R.color.second_text))

                            // The server default overrides any card picked earlier, so a refresh
                            // resets the selection.
                            mSelectedBankPrimaryId = hxCashInfo.bankCardPrimaryId

                            mHasBankInfo = true
                        }

                        // Stored before resetViews, so the amount watcher it triggers uses the new
                        // fee and balance.
                        mServiceFee = hxCashInfo.charge
                        serviceFeeTextView.text = "${BusinessHelper.formatAmountCent2Yuan(mServiceFee)}元"

                        mAvailableAmt = hxCashInfo.currentBalanceBorrower
                        availableAmtTextView.text = BusinessHelper.formatAmountCent2Yuan(mAvailableAmt)

                        // Must come after both fields above, because setting the text runs the
                        // validation watchers at once.
                        resetViews()
                    } else {
                        toastErrorMessage()
                    }

                    return SwipeRefreshLayoutDirection.TOP
                }
            })

    /**
     * Fills the field with the whole balance and disables editing, so the user withdraws the full
     * amount.
     */
    private fun resetViews() {
        cashEditText.isEnabled = false
        cashEditText.setShowClear(false)
        // Converts by dividing by 100. For example, 12345 becomes 123.45. Division by 100 always
        // ends, so BigDecimal.divide without a scale does not throw here.
        cashEditText.setText(BigDecimal(mAvailableAmt).divide(BigDecimal(100)).toString())
    }

    /**
     * Loads the cards for the current role. A non-zero errorCode keeps the old list.
     */
    private fun getBankInfo(): Observable<SwipeRefreshLayoutDirection> = NetRequest.create("https://www.lending.example/app/ajax/hx/accout/bankcard/list",
            object : TypeReference<HttpResult<List<HXBankInfoEntity>>>() {})
            .addParameter("userRole", HXDetailActivity.userRole.toString()).build()
            .compose(ParserFunction())
            .map(object : BusinessFunction<HttpResult<List<HXBankInfoEntity>>, SwipeRefreshLayoutDirection>() {
                override fun onSuccess(httpResult: HttpResult<List<HXBankInfoEntity>>): SwipeRefreshLayoutDirection {
                    if (httpResult.errorCode == 0) {
                        // Replaces the list. The selected id is not checked against the new
                        // entries.
                        mBankAdapter.refresh(httpResult.data)
                    } else {
                        toastErrorMessage()
                    }

                    return SwipeRefreshLayoutDirection.TOP
                }
            })

    private fun getCash() {
        // Sends the fee-adjusted mActualAmt, the chosen card id, the fee and the role.
        // DialogFragmentObserver below is given the activity while the request runs.
        NetRequest.create("https://www.lending.example/app/ajax/account/transact/withdraw",
                object : TypeReference<HttpResult<JSONObject>>() {})
                .addParameter("backUrlAddress", "cmd=withdrawal")
                .addParameter("amount", mActualAmt.toString())
                .addParameter("bankCardPrimaryId", mSelectedBankPrimaryId.toString())
                .addParameter("charge", mServiceFee.toString())
                .addParameter("userRole", HXDetailActivity.userRole.toString())
                .build()
                .compose(ParserFunction())
                .map(object : BusinessFunction<HttpResult<JSONObject>, NullObject>() {
                    override fun onSuccess(httpResult: HttpResult<JSONObject>): NullObject {
                        // errorCode 0 opens the returned url, if there is one, with request code
                        // 30003. Otherwise the server desc text is toasted.
                        if (httpResult.errorCode == 0) {
                            val data = httpResult.data

                            val url = data.getString("url")
                            if (!TextUtils.isEmpty(url)) {
                                // The page result comes back to onActivityResult under 30003.
                                AppHelper.startHXWebView(this@HXCashActivity, url, 30003)
                            } else {
                                ToastBuilder(data.getString("desc")).show()
                            }
                        } else if (httpResult.errorCode == 165) {
                            // Amount changed on the server side: reload the withdraw info
                            getCashInfo().subscribeWith(RefreshObserver(mObservers, swipeRefreshLayout))
                        } else {
                            // Any errorCode other than 0 or 165 only shows a toast, and the screen
                            // stays open.
                            toastErrorMessage()
                        }
                        // The result carries no data; success is handled above, inside this
                        // callback.
                        return NullObject.NULL_OBJECT
                    }
                }).subscribe(DialogFragmentObserver(mObservers, this))
    }

    /**
     * Only RESULT_OK acts. Cancelling the withdraw page leaves this screen open with its current
     * values.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // Notifies listeners that the account detail changed, then closes this screen.
            if (requestCode == 30003) {
                BusinessHelper.triggerAfterHXDetailChanged()
                finish()
            } else if (requestCode == 30006) {
                finish()
            }
        }
    }

    /**
     * Removes the click and refresh listeners when the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()

        swipeRefreshLayout.setOnRefreshListener(null)

        cashBtn.setOnClickListener(null)
    }

    override fun getTag(): String = TAG

    /**
     * Inner class so that bindData can read mSelectedBankPrimaryId and use the activity for image
     * loading.
     */
    private inner class BankAdapter(data: List<HXBankInfoEntity>) : BaseRecyclerAdapter<HXBankInfoEntity>(data) {
        override fun getLayoutId(itemType: Int): Int = R.layout.item_choose_bank

        override fun bindData(baseViewHolder: BaseRecyclerAdapter.BaseViewHolder, position: Int, itemType: Int) {
            val bankEntity: HXBankInfoEntity = data[position]
            BitmapUtil.into(this@HXCashActivity, bankEntity.logoUrl, baseViewHolder.getView(R.id.image_logo) as ImageView)

            (baseViewHolder.getView(R.id.text_bank_name) as TextView).text = bankEntity.bankName + "(尾号${BusinessHelper.formatBankLast4Numbers(bankEntity.cardId)})"
            val checkBox = baseViewHolder.getView(R.id.check_box)
            // INVISIBLE keeps the row layout the same width whether or not the row is checked.
            checkBox.visibility = if (mSelectedBankPrimaryId == bankEntity.bankCardPrimaryId) View.VISIBLE else View.INVISIBLE
        }
    }

}
