/*
 * Shows and edits an account's trade authorization: a switch, an amount picked from a bottom-sheet
 * list, and an end date picked from a date dialog. On start the swipe-refresh layout begins
 * refreshing, and getAuthInfo loads the server state, which fills the views, the list of allowed
 * amounts and the earliest allowed end date. The fields mSelectedAmt and mSelectedEndDateString
 * are shared by the loader, both pickers, the list's check marks and the submit request.
 * Submitting posts these values. When the reply carries a url, a web page opens with request code
 * 30004, and an OK result for that code notifies other screens and closes this one.
 */
package com.meldatra.house.ui.huaxia

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.TypeReference
import com.meldatra.house.R
import com.meldatra.house.common.AppHelper
import com.meldatra.house.entity.huaxia.HXAuthInfoEntity
import com.meldatra.house.entity.user.User
import com.meldatra.house.net.HttpResult
import com.meldatra.house.net.NetRequest
import com.meldatra.house.net.NullObject
import com.meldatra.house.net.function.BusinessFunction
import com.meldatra.house.net.function.ParserFunction
import com.meldatra.house.net.observer.DialogFragmentObserver
import com.meldatra.house.net.observer.RefreshObserver
import com.meldatra.house.ui.CommonBaseActivity
import com.meldatra.house.utils.BusinessHelper
import com.meldatra.house.utils.ToastBuilder
import com.meldatra.house.widget.BottomSheetDialog
import com.meldatra.house.widget.recycler.BaseRecyclerAdapter
import com.meldatra.house.widget.recycler.RecyclerItemClickListener
import com.meldatra.house.widget.refresh.SwipeRefreshLayout
import com.meldatra.house.widget.refresh.SwipeRefreshLayoutDirection
import java.util.Calendar
import java.util.Date

/**
 * 交易授权
 */
class HXTradeTrustActivity : CommonBaseActivity() {

    /**
     * Formats the server's end-date millis in the dotted shape that chooseEndDate later splits
     * back into three numbers.
     */
    private val mSDF by lazy { AppHelper.getSdf("yyyy.MM.dd") }
    private val mBottomDialog by lazy { BottomSheetDialog(this) }
    /**
     * Built on first use, so it takes mYear, mMonth and mDayOfMonth as they stand then;
     * chooseEndDate sets them before every show and also calls updateDate.
     */
    private val mDatePickerDialog by lazy {
        DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT,
                object : DatePickerDialog.OnDateSetListener {
                    override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                        mYear = year
                        // mMonth is held 1-based while the picker uses 0-based months, so the
                        // picker's 8 is stored as 9; the dialog's initial month and updateDate
                        // subtract one again.
                        mMonth = monthOfYear + 1
                        mDayOfMonth = dayOfMonth
                        // Built without zero padding, so month 9 and day 5 give ".9.5" at the end;
                        // chooseEndDate still parses this form, and modify sends it as it stands.
                        mSelectedEndDateString = "${mYear}.${mMonth}.${mDayOfMonth}"
                        findViewById<TextView>(R.id.endDateTextView).text = mSelectedEndDateString
                    }
                }, mYear, mMonth - 1, mDayOfMonth)
    }
    private var mSelectedEndDateMillis: Long = 0L
    /**
     * Earliest date the picker allows, taken from the server's authorizeDeadline and applied as
     * minDate each time the picker opens.
     */
    private var mAllowedEndDateMillis: Long = 0L
    /**
     * Key of the chosen amount; the amount list shows its check mark on the item whose key equals
     * this value.
     */
    private var mSelectedAmt: String = ""
    private var mSelectedEndDateString: String = ""
    /**
     * Current picker date with a 1-based month, reloaded from mSelectedEndDateString before each
     * show.
     */
    var mYear: Int = 0
    var mMonth: Int = 0
    var mDayOfMonth: Int = 0
    /**
     * Mirrors the server flag that allows authorization to be shut off; it enables the switch and
     * lets submit be enabled while the switch is off.
     */
    private var mCanUncheck = false
    /**
     * Starts empty and is filled by getAuthInfo through refresh with the server's allowed amounts.
     */
    private val mAmountAdapter by lazy { AmountAdapter(ArrayList()) }

    override fun getTag() = HXTradeTrustActivity.TAG

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hx_trade_trust)
        // Turning the switch on or off unlocks or locks the amount and date rows, then
        // re-evaluates the submit button.
        findViewById<SwitchCompat>(R.id.authSwitch).setOnCheckedChangeListener { _, isChecked ->
            setViewsEnable(isChecked)
            refreshModifyBtnState()
        }
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh(direction: SwipeRefreshLayoutDirection) {
                getAuthInfo()
            }
        })
        findViewById<LinearLayout>(R.id.amountView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mBottomDialog.show()
            }
        })
        findViewById<LinearLayout>(R.id.endDateView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                chooseEndDate()
            }
        })
        findViewById<Button>(R.id.submitBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                modify()
            }
        })
        // initView runs after the listeners are attached, so the locked state it sets holds until
        // the server reply arrives.
        initView()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        setTitle("交易授权")
        // Posted to the view's queue so refreshing starts once the layout is in place; the load is
        // then started explicitly here.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).post(object : Runnable {
            override fun run() {
                findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).startRefreshing()
                getAuthInfo()
            }
        })
    }

    private fun initView() {
        // The switch stays off and disabled until getAuthInfo sets it from the server.
        findViewById<SwitchCompat>(R.id.authSwitch).isChecked = false
        findViewById<SwitchCompat>(R.id.authSwitch).isEnabled = false
        setViewsEnable(false)

        // The dialog's views exist only after setContentView, so the lookups below must come after
        // it, and the !! makes a missing id fail at once.
        mBottomDialog.setCanceledOnTouchOutside(true)
        mBottomDialog.setContentView(R.layout.layout_choice)
        mBottomDialog.findViewById<View>(R.id.cancel)!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mBottomDialog.dismiss()
            }
        })
        (mBottomDialog.findViewById<View>(R.id.choice_title)!! as TextView).text = "选择授权金额"
        val recyclerView = mBottomDialog.findViewById<View>(R.id.list)!! as RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addOnItemTouchListener(RecyclerItemClickListener(this, object : RecyclerItemClickListener.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                // Stores the tapped item's key, shows it with the "万" suffix, and redraws the list
                // so the check mark moves to that item.
                mSelectedAmt = mAmountAdapter.data[position].key
                findViewById<TextView>(R.id.amountTextView).text = mSelectedAmt + "万"
                mAmountAdapter.notifyDataSetChanged()
                mBottomDialog.dismiss()
                refreshModifyBtnState()
            }
        }))
        recyclerView.adapter = mAmountAdapter
    }

    /**
     * Toggles whether the amount and end-date rows respond to taps and whether their arrows show;
     * isSelected switches the text views' selected state.
     */
    private fun setViewsEnable(enable: Boolean) {
        findViewById<LinearLayout>(R.id.amountView).isClickable = enable
        findViewById<TextView>(R.id.amountTextView).isSelected = enable
        findViewById<LinearLayout>(R.id.endDateView).isClickable = enable
        findViewById<TextView>(R.id.endDateTextView).isSelected = enable
        findViewById<ImageView>(R.id.right_arrow1).visibility = if (enable) View.VISIBLE else View.GONE
        findViewById<ImageView>(R.id.right_arrow2).visibility = if (enable) View.VISIBLE else View.GONE
    }

    private fun refreshModifyBtnState() {
        // An amount of "0" always disables submit. Otherwise submit needs the switch on, or the
        // server allowing authorization to be shut off, and a role other than the merchant.
        val enable = if (TextUtils.equals(mSelectedAmt, "0")) {
            false
        } else {
            (findViewById<SwitchCompat>(R.id.authSwitch).isChecked || mCanUncheck) && (HXDetailActivity.userRole != User.ROLE_MERCHANT)
        }
        findViewById<Button>(R.id.submitBtn).isEnabled = enable
    }

    /**
     * Expects exactly three dot-separated numbers, as produced by mSDF or onDateSet; a value
     * ending in ".09.05" yields month 9 and day 5.
     */
    private fun chooseEndDate() {
        val infos = mSelectedEndDateString.trim().split(".")
        mYear = Integer.parseInt(infos[0])
        mMonth = Integer.parseInt(infos[1])
        mDayOfMonth = Integer.parseInt(infos[2])
        val calendar = Calendar.getInstance()
        // The maximum is the current calendar moved to the selected year plus 1000, while the
        // minimum comes from the server deadline.
        calendar.set(Calendar.YEAR, mYear + 1000)
        // Any exception from setting the bounds, updating the date or showing the dialog is caught
        // and reported as a retry toast instead.
        try {
            mDatePickerDialog.datePicker.maxDate = calendar.timeInMillis
            mDatePickerDialog.datePicker.minDate = mAllowedEndDateMillis
            mDatePickerDialog.updateDate(mYear, mMonth - 1, mDayOfMonth)
            mDatePickerDialog.show()
        } catch (e: Exception) {
            ToastBuilder("日期有误，请重试").show()
        }
    }

    /**
     * Sends the role taken from HXDetailActivity and parses the reply into HXAuthInfoEntity. Error
     * code 0 fills every field and view from the data; any other code shows an error toast. TOP is
     * returned in both cases and passed on to RefreshObserver together with the layout.
     */
    private fun getAuthInfo() {
        NetRequest.create("https://www.app.example/app/ajax/account/auth/info", object : TypeReference<HttpResult<HXAuthInfoEntity>>() {})
                .addParameter("userRole", HXDetailActivity.userRole.toString())
                .build()
                .compose(ParserFunction())
                .map(object : BusinessFunction<HttpResult<HXAuthInfoEntity>, SwipeRefreshLayoutDirection>() {
                    override fun onSuccess(httpResult: HttpResult<HXAuthInfoEntity>): SwipeRefreshLayoutDirection {
                        if (httpResult.errorCode == 0) {
                            val info = httpResult.data
                            // mCanUncheck is set before the switch and the submit check read it.
                            mCanUncheck = info.isCanShutDownAuthorization
                            findViewById<SwitchCompat>(R.id.authSwitch).isEnabled = mCanUncheck
                            // If this changes the switch state, its listener runs setViewsEnable
                            // and refreshModifyBtnState before the amount below is loaded; the
                            // calls at the end of this block repeat both with the final values.
                            findViewById<SwitchCompat>(R.id.authSwitch).isChecked = info.isAuthorized
                            mSelectedAmt = info.payFeeAndRepayAuthAmt
                            findViewById<TextView>(R.id.amountTextView).text = mSelectedAmt + "万"
                            mSelectedEndDateMillis = info.payFeeAndRepayAuthEndDate
                            mSelectedEndDateString = mSDF.format(Date(mSelectedEndDateMillis))
                            findViewById<TextView>(R.id.endDateTextView).text = mSelectedEndDateString
                            mAllowedEndDateMillis = info.authorizeDeadline
                            // Refreshed after mSelectedAmt is set, so the check marks match the
                            // loaded amount.
                            mAmountAdapter.refresh(info.allowedAmt)
                            setViewsEnable(info.isAuthorized)
                            refreshModifyBtnState()
                        } else {
                            toastErrorMessage()
                        }
                        return SwipeRefreshLayoutDirection.TOP
                    }
                })
                .subscribe(RefreshObserver(mObservers, findViewById(R.id.swipeRefreshLayout)))
    }

    /**
     * Sends the chosen amount, the dotted end-date text, the switch state as "true" or "false", a
     * fixed return marker and the role.
     */
    private fun modify() {
        NetRequest.create("https://www.app.example/app/ajax/account/auth/modify", object : TypeReference<HttpResult<JSONObject>>() {})
                .addParameter("payFeeAndRepayAuthAmt", mSelectedAmt)
                .addParameter("payFeeAndRepayAuthEndDateStr", mSelectedEndDateString)
                .addParameter("payFeeAndRepayAuth", findViewById<SwitchCompat>(R.id.authSwitch).isChecked.toString())
                .addParameter("backUrlAddress", "cmd=authorize")
                .addParameter("userRole", HXDetailActivity.userRole.toString())
                .build()
                .compose(ParserFunction())
                .map(object : BusinessFunction<HttpResult<JSONObject>, NullObject>() {
                    override fun onSuccess(httpResult: HttpResult<JSONObject>): NullObject {
                        if (httpResult.errorCode == 0) {
                            val data = httpResult.data
                            val url = data.getString("url")
                            // A non-empty url means the change continues in a web page opened with
                            // request code 30004; otherwise the reply's desc is shown as a toast
                            // and the screen stays open.
                            if (!TextUtils.isEmpty(url)) {
                                AppHelper.startHXWebView(this@HXTradeTrustActivity, url, 30004)
                            } else {
                                ToastBuilder(data.getString("desc")).show()
                            }
                        } else {
                            toastErrorMessage()
                        }
                        return NullObject.NULL_OBJECT
                    }
                })
                .subscribe(DialogFragmentObserver(mObservers, this))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for the same code 30004 used in modify counts; it tells dependent
        // screens the details changed and then closes this screen.
        if (resultCode == Activity.RESULT_OK && requestCode == 30004) {
            BusinessHelper.triggerAfterHXDetailChanged()
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the listeners so the anonymous objects that hold this activity are dropped from
        // the views.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(null)
        findViewById<Button>(R.id.submitBtn).setOnClickListener(null)
    }

    companion object {
        private val TAG = HXTradeTrustActivity::class.java.simpleName
    }

    /**
     * An inner class so that bindData can read the activity's mSelectedAmt. Each row shows the
     * item's value, with a check mark only where its key equals mSelectedAmt. Rows are matched by
     * key, so duplicate keys would mark several rows.
     */
    private inner class AmountAdapter(data: List<HXAuthInfoEntity.AllowedAmtEntity>) : BaseRecyclerAdapter<HXAuthInfoEntity.AllowedAmtEntity>(data) {
        override fun getLayoutId(itemType: Int): Int {
            return R.layout.item_choice
        }

        override fun bindData(holder: BaseViewHolder, position: Int, itemType: Int) {
            val item = data[position]
            (holder.getView(R.id.name) as TextView).text = item.value
            // INVISIBLE, not GONE, keeps the mark's space reserved on unchecked rows.
            holder.getView(R.id.check_box).visibility = if (TextUtils.equals(mSelectedAmt, data[position].key)) View.VISIBLE else View.INVISIBLE
        }
    }
}
