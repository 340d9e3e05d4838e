/*
 * Shows a loan's repayment schedule, lets the user pick consecutive terms and a bank card, and
 * submits either a recharge or a direct repayment. On start and on pull-to-refresh, the schedule
 * request and the card-list request run together. The schedule response fills the card header, the
 * RepaymentAdapter rows and the balance, and clears any selection. Row taps and the select-all box
 * keep mTermSet, mRepayAmount, mPayAmount and mCheckCount in step. Pressing the button refetches
 * the schedule first; only if it is unchanged are the terms joined and recharge or repayment
 * called, and their results return through onActivityResult.
 */
package com.meldatra.house.ui.pay

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.TypeReference
import com.meldatra.house.R
import com.meldatra.house.common.AppHelper
import com.meldatra.house.entity.huaxia.HXBankInfoEntity
import com.meldatra.house.entity.pay.MyRepaymentEntity
import com.meldatra.house.entity.user.User
import com.meldatra.house.net.HttpResult
import com.meldatra.house.net.NetRequest
import com.meldatra.house.net.NullObject
import com.meldatra.house.net.function.BusinessFunction
import com.meldatra.house.net.function.ParserFunction
import com.meldatra.house.net.observer.DialogFragmentObserver
import com.meldatra.house.net.observer.RefreshObserver
import com.meldatra.house.ui.CommonBaseActivity
import com.meldatra.house.ui.huaxia.HXHelper
import com.meldatra.house.ui.huaxia.HXRechargeResultActivity
import com.meldatra.house.ui.huaxia.HXDetailActivity
import com.meldatra.house.ui.huaxia.HXTradeTrustActivity
import com.meldatra.house.ui.main.MainActivity
import com.meldatra.house.utils.BitmapUtil
import com.meldatra.house.utils.BusinessHelper.formatAmountCent2Yuan
import com.meldatra.house.utils.BusinessHelper.formatBankLast4Numbers
import com.meldatra.house.utils.ToastBuilder
import com.meldatra.house.widget.BottomSheetDialog
import com.meldatra.house.widget.recycler.BaseRecyclerAdapter
import com.meldatra.house.widget.recycler.RecyclerItemClickListener
import com.meldatra.house.widget.refresh.SwipeRefreshLayoutDirection

import io.reactivex.Observable

import kotlinx.android.synthetic.main.activity_my_repayment.*

import java.math.BigDecimal
import java.util.Calendar
import java.util.Date

/**
 * 我要还款页面
 */
class MyRepaymentActivity : CommonBaseActivity() {

    /**
     * Bottom sheet for picking a bank card. It is created on first use, and initBottomDialog gives
     * it its layout, list and click handlers during onCreate.
     */
    private val mBottomDialog by lazy {
        BottomSheetDialog(this)
    }
    /**
     * 使用可用金额
     */
    internal var mAvailableAmount = 0L

    /**
     * Rows of the card picker. getBankInfo fills it, and each row shows a check mark when its
     * bankCardPrimaryId equals mSelectedBankPrimaryId.
     */
    private val mBankAdapter by lazy {
        BankAdapter(mutableListOf())
    }

    /**
     * Rows of the repayment schedule. fetchData fills it, and its item clicks change the selection
     * totals held by this activity.
     */
    private val mAdapter by lazy {
        RepaymentAdapter(mutableListOf())
    }

    /**
     * The schedule list applied by the last successful fetchData. A later fetch is compared
     * against it to decide whether the screen must be rebuilt or whether a pending button press
     * can go ahead.
     */
    private var mLastRepayList = mutableListOf<MyRepaymentEntity.RepayEntity>()

    /**
     * 是否在还款时间
     */
    internal var mIsOpenTime = false

    /**
     * 是否点击了还款按钮
     */
    internal var mIsRepaymentBtnClicked = false

    /**
     * 选择的期次
     */
    internal val mTermSet = hashSetOf<Int>()

    /**
     * 还款总额
     */
    internal var mRepayAmount = 0L

    /**
     * 实际应支付金额
     */
    internal var mPayAmount = 0L

    /**
     * 选中的银行id
     */
    internal var mSelectedBankPrimaryId = 0L

    /**
     * Reused buffer for the chosen terms joined by commas. clickRepaymentBtn fills it, and
     * recharge, repayment and the result-screen intent read it.
     */
    private val mTermStringBuilder by lazy {
        StringBuilder()
    }

    /**
     * Loan identifier sent with every loan request. It comes from the launching intent, or from
     * saved state after re-creation.
     */
    private var mLoanId = ""

    /**
     * 总期数
     */
    private var mTotalTerm = 0

    /**
     * 信贷交易支付订单
     */
    private var mChargeNumber = ""

    /**
     * 总应还金额
     */
    private var mTotalRepayAmount = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_repayment)
        // Reads the loan id from saved state after re-creation so the same loan is reloaded;
        // otherwise it is taken from the launching intent.
        mLoanId = if (savedInstanceState == null) intent.getStringExtra("loanId") else savedInstanceState.getString("loanId")
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_color_1, R.color.swipe_color_2, R.color.swipe_color_3, R.color.swipe_color_4)
        swipeRefreshLayout.setOnRefreshListener {
            getDataFromNetwork()
        }
        repaymentBtn.setOnClickListener {
            //在还款时间内，点击还款后先重新获取数据，再决定充值或还款
            mIsRepaymentBtnClicked = true
            // Outside the open hours the button is disabled and nothing is fetched. Inside them,
            // the press is only recorded and fetchData decides what follows.
            repaymentBtn.isEnabled = mIsOpenTime
            if (mIsOpenTime) {
                // This fetch does not submit anything by itself. Its onSuccess calls
                // clickRepaymentBtn only when the schedule is unchanged and mIsRepaymentBtnClicked
                // is still true.
                fetchData().subscribe(object : RefreshObserver(mObservers, swipeRefreshLayout) {
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        // Clears the pending press after a failed fetch, so a later
                        // pull-to-refresh cannot start a payment.
                        mIsRepaymentBtnClicked = false
                    }
                })
            }
        }
        allCheckBox.setOnClickListener {
            //点击全选
            mAdapter.checkAll(allCheckBox.isChecked)
            // checkAll only changes the row flags, so the totals are set here. Example: a total of
            // 30000 with 12000 available gives mPayAmount 18000. With 50000 available it gives
            // -20000, which is displayed as 0.
            mRepayAmount = if (allCheckBox.isChecked) mTotalRepayAmount else 0
            mPayAmount = if (allCheckBox.isChecked) (BigDecimal(mTotalRepayAmount) - BigDecimal(mAvailableAmount)).toLong() else 0L
            payAmtTextView.text = formatAmountCent2Yuan(if (mPayAmount < 0) 0 else mPayAmount)
            // The button needs at least one selected term, the open hours and a chosen card.
            repaymentBtn.isEnabled = mAdapter.mCheckCount > 0 && mIsOpenTime && mSelectedBankPrimaryId != 0L
        }
        recyclerView.adapter = mAdapter
        if (User.getInstance().id5Status == User.TYPE_COMPANY) {
            //id5Status为2时不能修改银行卡
            findViewById<ImageView>(R.id.right_arrow).visibility = View.GONE
            findViewById<LinearLayout>(R.id.bankInfoView).isEnabled = false
        } else {
            findViewById<ImageView>(R.id.right_arrow).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.bankInfoView).isEnabled = true
        }
        findViewById<LinearLayout>(R.id.bankInfoView).setOnClickListener {
            mBottomDialog.show()
        }
        // Runs after the card-view click listener is set. The listener only calls show, so the
        // dialog content must already be in place before the first tap.
        initBottomDialog()
    }

    private fun initBottomDialog() {
        mBottomDialog.setCanceledOnTouchOutside(true)
        mBottomDialog.setContentView(R.layout.layout_choice_bank)
        mBottomDialog.findViewById<View>(R.id.cancel)!!.setOnClickListener { mBottomDialog.dismiss() }
        (mBottomDialog.findViewById<View>(R.id.choice_title)!! as TextView).text = "选择银行"
        // Opens card binding in the borrower role. The list is not reloaded here; it is refreshed
        // on the next getDataFromNetwork.
        mBottomDialog.findViewById<View>(R.id.addBankView).setOnClickListener {
            HXHelper.bindCard(this@MyRepaymentActivity, User.ROLE_BORROWER)
        }
        mBottomDialog.findViewById<View>(R.id.list)!!.apply {
            val mRecyclerView = this as RecyclerView
            mRecyclerView.layoutManager = LinearLayoutManager(this@MyRepaymentActivity)
            mRecyclerView.addOnItemTouchListener(RecyclerItemClickListener(this@MyRepaymentActivity, object : RecyclerItemClickListener.OnItemClickListener {
                override fun onItemClick(view: View?, position: Int) {
                    // The position indexes mBankAdapter's current data, which the picker list
                    // displays.
                    val bankEntity = mBankAdapter.data[position]
                    mSelectedBankPrimaryId = bankEntity.bankCardPrimaryId       //记录选择的银行卡id
                    logoImageView.visibility = View.VISIBLE
                    BitmapUtil.into(this@MyRepaymentActivity, bankEntity.logoUrl, logoImageView)
                    bankNameTextView.text = "${bankEntity.bankName}(尾号${formatBankLast4Numbers(bankEntity.cardId)})"
                    bankNameTextView.setTextColor(resources.getColor(R.color.second_text))
                    // Redraws the picker so the check mark moves to the newly chosen card before
                    // the sheet closes.
                    mBankAdapter.notifyDataSetChanged()
                    mBottomDialog.dismiss()
                }
            }))
            mRecyclerView.adapter = mBankAdapter
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        setTitle("我要还款")
        // Posting defers the first refresh until the layout is attached, so the refresh spinner
        // can show. The initial load then goes through the same path as a manual pull.
        swipeRefreshLayout.post {
            swipeRefreshLayout.startRefreshing()
            getDataFromNetwork()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves only the loan id. All other state is rebuilt by the fetch that onPostCreate
        // starts.
        outState.putString("loanId", mLoanId)
    }

    override fun onResume() {
        super.onResume()
        //不能在onCreate()中判断是否在还款时间，因为onCreate()只会执行一次，可能中间经过了指定的时间，交易无权限，所以不能在onCreate()中判断
        //每次activity激活时，重新判断还款时间
        val c = Calendar.getInstance()
        val hour = c.get(Calendar.HOUR_OF_DAY)
        // The window is closed when the hour is 22 or later or earlier than 5. Hour 22 and hour 4
        // are closed; hour 5 and hour 21 are open.
        mIsOpenTime = !(hour >= 22 || hour < 5)      //晚上10点到凌晨5点没有还款权限
        // Re-checked on every resume because the clock may have crossed a boundary while the
        // screen was in the background.
        repaymentBtn.isEnabled = mAdapter.mCheckCount > 0 && mIsOpenTime
    }

    private fun getDataFromNetwork() {
        // mergeArrayDelayError lets both requests finish even if one fails, and any error is
        // reported only after both have completed.
        Observable.mergeArrayDelayError(fetchData(), getBankInfo())
                .subscribe(RefreshObserver(mObservers, swipeRefreshLayout))
    }

    private fun clickRepaymentBtn() {
        //最终结果 期次：1，2，3
        mTermStringBuilder.setLength(0)
        // The join follows the HashSet's iteration order. A set of {1, 2, 3} becomes "1,2,3,"
        // here, and the next line trims the trailing comma to give "1,2,3".
        for (i in mTermSet) {
            mTermStringBuilder.append(i).append(",")
        }
        mTermStringBuilder.delete(mTermStringBuilder.length - 1, mTermStringBuilder.length)
        // A positive mPayAmount means the balance does not cover the chosen terms, so only the
        // shortfall is recharged. Zero or a negative value means the balance is enough, and the
        // full mRepayAmount is repaid directly.
        if (mPayAmount > 0) {
            recharge()
        } else {
            repayment()
        }
    }

    private fun showAuthorizedDialog(msg : String){
        // Shown for error codes 171 and 172 from recharge or repayment. Confirming opens
        // HXTradeTrustActivity; cancelling just closes the dialog.
        AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton("确定", object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, i: Int) {
                        // The authorization screen asks in the role this screen repays as, the borrower.
                        HXDetailActivity.userRole = User.ROLE_BORROWER
                        startActivity(Intent(this@MyRepaymentActivity, HXTradeTrustActivity::class.java))
                    }
                })
                .setNegativeButton("取消",null)
                .show()
    }
    /**
     * Loads the cards that can be picked. Success replaces the picker rows and an error code shows
     * a toast; either way the direction TOP is returned to the refresh observer.
     */
    private fun getBankInfo() =
            NetRequest.create("https://www.lender.example/app/ajax/hx/accout/bankcard/list",object : TypeReference<HttpResult<List<HXBankInfoEntity>>>(){})
                    .addParameter("userRole","1")
                    .build()
                    .compose(ParserFunction())
                    .map(object : BusinessFunction<HttpResult<List<HXBankInfoEntity>>, SwipeRefreshLayoutDirection>(){
                        override fun onSuccess(httpResult: HttpResult<List<HXBankInfoEntity>>): SwipeRefreshLayoutDirection {
                            if (httpResult.errorCode == 0) {
                                mBankAdapter.refresh(httpResult.data)
                            }else{
                                toastErrorMessage()
                            }
                            return SwipeRefreshLayoutDirection.TOP
                        }
                    })

    /**
     * Loads the schedule, card and balance for mLoanId. It serves both the refresh and the
     * repayment button, and mIsRepaymentBtnClicked tells the two apart.
     */
    internal fun fetchData() =
            NetRequest.create("https://www.lender.example/app/ajax/loan/repay/edit", object : TypeReference<HttpResult<MyRepaymentEntity>>() {})
                    .addParameter("loanId", mLoanId)
                    .build()
                    .compose(ParserFunction())
                    .map(object : BusinessFunction<HttpResult<MyRepaymentEntity>, SwipeRefreshLayoutDirection>() {
                        override fun onSuccess(httpResult: HttpResult<MyRepaymentEntity>): SwipeRefreshLayoutDirection {
                            if (httpResult.errorCode == 0) {
                                val data = httpResult.data
                                val repayList = data.repayList
                                // The schedule counts as unchanged only when it is non-empty, has
                                // the same size as the last list and every item is equal. In that
                                // case the current selection and totals are kept and the screen is
                                // not rebuilt.
                                if (repayList.isNotEmpty() && mLastRepayList.size == repayList.size && compareAllItems(repayList)) {
                                    //期数全部相同，只需要判断是否重新点击还款，看下状态
                                    if (mIsRepaymentBtnClicked) {
                                        clickRepaymentBtn()
                                    }
                                } else {
                                    // Any other result is treated as a new schedule: the header,
                                    // rows and balance are rebuilt, and the selection is cleared
                                    // further down.
                                    mLastRepayList = repayList

                                    if (!data.bankName.isNullOrEmpty() && !data.cardId.isNullOrEmpty()) {
                                        //银行信息
                                        logoImageView.visibility = View.VISIBLE
                                        BitmapUtil.into(this@MyRepaymentActivity, data.logoUrl, logoImageView)
                                        bankNameTextView.text = "${data.bankName}(尾号${formatBankLast4Numbers(data.cardId)})"
                                        bankNameTextView.setTextColor(resources.getColor(R.color.second_text))
                                        // The server's card replaces any card chosen in the
                                        // picker, but only when the schedule is rebuilt.
                                        mSelectedBankPrimaryId = data.bankCardPrimaryId      //记录选择的银行卡id
                                    } else {
                                        //没有绑定过银行信息
                                        bankNameTextView.setText(R.string.no_bankcard)
                                        bankNameTextView.setTextColor(resources.getColor(R.color.orange_1))
                                        logoImageView.visibility = View.GONE
                                    }

                                    //期数信息
                                    mTotalRepayAmount = data.repayAmount
                                    mTotalTerm = data.term
                                    repayList?.let {
                                        if (!it.isEmpty()) {
                                            // Only the first term starts enabled. Selecting a row
                                            // enables the next one, so terms can only be picked in
                                            // order from the earliest.
                                            it[0].isEnabled = true
                                        }
                                        mAdapter.refresh(it)
                                    }

                                    //使用可用金额
                                    mAvailableAmount = data.balance
                                    availableAmtTextView.text = "使用可用金额${formatAmountCent2Yuan(mAvailableAmount)}元"

                                    //清空
                                    resetDatasAndViews()
                                }
                            } else {
                                toastErrorMessage()
                            }
                            // Cleared after every response, so one press leads to at most one
                            // submit.
                            mIsRepaymentBtnClicked = false
                            return SwipeRefreshLayoutDirection.TOP
                        }
                    })

    /**
     * The caller has already checked that both lists have the same size, so the indexes stay in
     * range. Items are compared with the entity's equals.
     */
    private fun compareAllItems(repayList: MutableList<MyRepaymentEntity.RepayEntity>): Boolean {
        var i = 0
        mLastRepayList.forEach {
            if (it != repayList[i]) {
                return false
            }
            i++
        }
        return true
    }

    /**
     * Resets only the selection state. The rows' own isSelected, isChecked and isEnabled flags are
     * left as the fresh list delivered them.
     */
    private fun resetDatasAndViews() {
        mTermSet.clear()
        mAdapter.mCheckCount = 0
        mRepayAmount = 0L
        mPayAmount = 0L
        payAmtTextView.text = formatAmountCent2Yuan(mPayAmount)
        allCheckBox.isChecked = false
        repaymentBtn.isEnabled = false
    }

    /**
     * Sends the shortfall mPayAmount, the joined terms and the chosen card. A returned URL is
     * opened in a web view with request code 30002, and onActivityResult continues from there.
     */
    private fun recharge() {
        NetRequest.create("https://www.lender.example/app/ajax/loan/recharge", object : TypeReference<HttpResult<JSONObject>>() {})
                .addParameter("loanId", mLoanId)
                .addParameter("amount", mPayAmount.toString())
                .addParameter("terms", mTermStringBuilder.toString())
                .addParameter("bankCardPrimaryId", mSelectedBankPrimaryId.toString())
                .addParameter("backUrlAddress", "cmd=recharge")
                .build()
                .compose(ParserFunction())
                .map(object : BusinessFunction<HttpResult<JSONObject>, NullObject>() {
                    override fun onSuccess(httpResult: HttpResult<JSONObject>): NullObject {
                        if (httpResult.errorCode == 0) {
                            val data = httpResult.data
                            val url = data.getString("url")
                            if (!url.isNullOrEmpty()) {
                                // The charge number is kept in this field so the result screen
                                // opened after the web view can look up this charge.
                                mChargeNumber = data.getString("chargeNumber")
                                AppHelper.startHXWebView(this@MyRepaymentActivity, url, 30002)
                            } else {
                                // Success with an empty URL shows the server's desc text as a
                                // toast.
                                ToastBuilder(data.getString("desc")).show()
                            }
                        }else {
                            val errorCode = httpResult.errorCode
                            // Error codes 171 and 172 open the authorization prompt; every other
                            // error code shows a toast.
                            if (171 <= errorCode && 172 >= errorCode) {
                                showAuthorizedDialog(httpResult.errorMessage)
                            } else {
                                toastErrorMessage()
                            }
                        }
                        return NullObject.NULL_OBJECT
                    }
                })
                .subscribe(DialogFragmentObserver(mObservers,this))
    }

    /**
     * Sends the full mRepayAmount, because the balance covers it. No card is sent here, unlike
     * recharge.
     */
    private fun repayment() {
        NetRequest.create("https://www.lender.example/app/ajax/loan/repay", object : TypeReference<HttpResult<JSONObject>>() {})
                .addParameter("loanId", mLoanId)
                .addParameter("amount", mRepayAmount.toString())
                .addParameter("terms", mTermStringBuilder.toString())
                .build()
                .compose(ParserFunction())
                .map(object : BusinessFunction<HttpResult<JSONObject>, NullObject>() {
                    override fun onSuccess(httpResult: HttpResult<JSONObject>): NullObject {
                        when (httpResult.errorCode){
                            // These errorCode values mean the repayment was taken. The result
                            // screen gets the code as type and is opened with request code 1, so
                            // an OK result from it finishes this screen.
                            RepaymentResultActivity.LOAD,RepaymentResultActivity.FAIL,RepaymentResultActivity.SUCCESS ->{
                                startActivityForResult(Intent(this@MyRepaymentActivity, RepaymentResultActivity::class.java)
                                        .putExtra("param", mLoanId).putExtra("from", RepaymentResultActivity.FROM_REPAYMENT).putExtra("type", httpResult.errorCode).putExtra("terms",mTermStringBuilder.toString())
                                        , 1)
                            }
                            171,172 ->{
                                showAuthorizedDialog(httpResult.errorMessage)
                            }
                            else ->{
                                toastErrorMessage()
                            }
                        }
                        return NullObject.NULL_OBJECT
                    }
                })
                .subscribe(DialogFragmentObserver(mObservers,this))
    }

    /**
     * Binds each card row with its logo, name and last four digits, plus a check mark on the
     * selected card.
     */
    private inner class BankAdapter(data : MutableList<HXBankInfoEntity>): BaseRecyclerAdapter<HXBankInfoEntity>(data){
        override fun getLayoutId(itemType: Int) = R.layout.item_choose_bank

        override fun bindData(holder: BaseViewHolder, position: Int, itemType: Int) {
            data[position].apply {
                BitmapUtil.into(this@MyRepaymentActivity,this.logoUrl,holder.getView(R.id.logo_image) as ImageView)
                (holder.getView(R.id.title) as TextView).text = "$bankName(尾号${formatBankLast4Numbers(cardId)})"
                holder.getView(R.id.check_box).visibility = if (mSelectedBankPrimaryId == bankCardPrimaryId) View.VISIBLE else View.INVISIBLE
            }
        }
    }
    /**
     * Binds schedule rows and carries the selection rules. isSelected drives the totals, isChecked
     * mirrors the checkbox, isEnabled limits selection to the next term in order, and mCheckCount
     * counts the selected rows.
     */
    internal inner class RepaymentAdapter(data: MutableList<MyRepaymentEntity.RepayEntity>) : BaseRecyclerAdapter<MyRepaymentEntity.RepayEntity>(data) {

        val mSDF by lazy {
            AppHelper.getSdf("yyyy.MM.dd")
        }

        override fun getLayoutId(itemType: Int): Int {
            return R.layout.item_my_repayment
        }

        /**
         * The number of rows currently selected. Reaching data.size ticks select-all, and the
         * enable rules for the repay button read it.
         */
        var mCheckCount = 0

        override fun bindData(holder: BaseViewHolder, position: Int, itemType: Int) {
            val entity = data[position]
            (holder.getView(R.id.tv_item_money) as TextView).text = formatAmountCent2Yuan(entity.termTotal) + "元"
            (holder.getView(R.id.tv_item_period) as TextView).text = "${entity.term}/$mTotalTerm" + "期"
            (holder.getView(R.id.tv_item_date) as TextView).text = mSDF.format(Date(entity.repayDate))
            (holder.getView(R.id.tv_item_state) as TextView).text = parseState(entity.status)
            // Tapping the amount opens a breakdown of principal, interest, fee, penalty, overdue
            // days and the term total.
            holder.getView(R.id.tv_item_money).setOnClickListener {
                RepaymentDetailDialogFragment.newInstance(entity.principal, //本金
                        entity.interest,        //利息
                        entity.platformFee,     //平台服务费
                        entity.fine,            //逾期罚息
                        entity.overduedays,     //逾期天数
                        entity.termTotal        //本期应还
                ).show(supportFragmentManager, TAG)
            }
            (holder.getView(R.id.item_img_check) as CheckBox).apply {
                // This listener is installed before the checkbox state is restored at the end of
                // binding. On a recycled view, the restore therefore writes the value back to this
                // row's entity and not to the previous row's.
                setOnCheckedChangeListener { buttonView, isChecked ->
                    entity.isChecked = isChecked
                }
                setOnClickListener {
                    // isSelected, not the checkbox state, decides whether this tap adds or removes
                    // the row.
                    entity.isSelected = !entity.isSelected
                    if (entity.isSelected) {
                        mCheckCount++
                        if (mCheckCount == data.size) {
                            allCheckBox.isChecked = true
                        }
                        mRepayAmount = (BigDecimal(mRepayAmount) + BigDecimal(entity.termTotal)).toLong()
                        mTermSet.add(entity.term)
                        // Selecting a row enables the one after it, so the next term can be added.
                        if (position < data.size - 1) {
                            data[position + 1].isEnabled = true
                        }
                    } else {
                        mCheckCount--
                        if (allCheckBox.isChecked) {
                            allCheckBox.isChecked = false
                        }
                        // Deselecting removes this row and also clears every following enabled row
                        // until the first disabled one. Example: rows 0, 1 and 2 are selected and
                        // row 3 is enabled; deselecting row 1 removes rows 1 and 2 from the
                        // totals, disables rows 2 and 3, and takes mCheckCount from 3 to 1.
                        for (index in position until data.size) {
                            if (index == position) {
                                //自己需要更新
                                mRepayAmount = (BigDecimal(mRepayAmount) - BigDecimal(data[index].termTotal)).toLong()
                                mTermSet.remove(data[index].term)
                            } else {
                                if (data[index].isEnabled) {
                                    if (data[index].isSelected) {
                                        mCheckCount--
                                        mRepayAmount = (BigDecimal(mRepayAmount) - BigDecimal(data[index].termTotal)).toLong()
                                        mTermSet.remove(data[index].term)
                                    }
                                    data[index].isChecked = false
                                    data[index].isEnabled = false
                                    data[index].isSelected = false
                                } else {
                                    //下一个item没有启用，直接跳出循环，无需继续处理
                                    break
                                }
                            }
                        }
                    }
                    //还完金额可能小于可用金额，所以需要再减去一次可用金额再取实际应付 = 应还 - 可用
                    mPayAmount = (BigDecimal(mRepayAmount) - BigDecimal(mAvailableAmount)).toLong()
                    // mPayAmount itself may stay negative, but it is displayed as 0. The sign is
                    // what clickRepaymentBtn uses to choose repayment over recharge.
                    payAmtTextView.text = formatAmountCent2Yuan(if (mPayAmount < 0) 0 else mPayAmount)
                    repaymentBtn.isEnabled = mCheckCount > 0 && mIsOpenTime && mSelectedBankPrimaryId != 0L
                    // A full redraw is needed because one tap can change the enabled and checked
                    // state of later rows too.
                    notifyDataSetChanged()
                }
                isChecked = entity.isChecked
                isEnabled = entity.isEnabled
            }
        }

        /**
         * Sets the flags only; the caller updates mRepayAmount and mPayAmount. Clearing leaves
         * only the first row enabled, so selection restarts from the earliest term.
         */
        fun checkAll(isCheckAll: Boolean) {
            data.forEachIndexed { index, repayEntity ->
                data[index].isChecked = isCheckAll
                data[index].isSelected = isCheckAll
                //全选时所有都要启用，反选时只有第一个启用，其余都是禁用状态
                data[index].isEnabled = if (index == 0) true else isCheckAll
                if (isCheckAll) {
                    mTermSet.add(repayEntity.term)
                } else {
                    mTermSet.clear()
                }
            }
            mCheckCount = if (isCheckAll) data.size else 0
            notifyDataSetChanged()
        }

        /**
         * Maps the status code to its label; any unknown code gives an empty label.
         */
        private fun parseState(state: Int): String {
            return when (state) {
                0 -> "待还款"
                1 -> "已结清"
                2 -> "已逾期"
                3 -> "处理中"
                else -> ""
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results that are not OK are ignored, so the user stays on this screen.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // Request code 1 comes from either result screen; an OK result there closes this
                // screen.
                1 -> finish()
                // The recharge web view returned, so the stored charge number is passed on to the
                // recharge result screen. Its OK result then arrives as request code 1.
                30002 -> startActivityForResult(Intent(this,HXRechargeResultActivity::class.java)
                        .putExtra("chargeNumber", mChargeNumber), 1)
                // CLEAR_TOP brings back an existing MainActivity and removes the activities above
                // it in the task.
                30006 -> startActivity(Intent(this, MainActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) })
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the listeners that capture this activity when it is destroyed.
        swipeRefreshLayout.setOnRefreshListener(null)
        repaymentBtn.setOnClickListener(null)
    }

    companion object {
        /**
         * Used both as this screen's tag and as the tag of the breakdown dialog fragment.
         */
        val TAG = MyRepaymentActivity::class.simpleName!!
    }

    override fun getTag() = TAG
}
