/*
 * Shows a pull-to-refresh list of repayment bills and lets the user open a repayment screen for a
 * bill that allows it. The list is reloaded each time the activity starts and on every pull.
 * fetchData requests the list and parses it with ParserFunction. BusinessFunction.onSuccess then
 * replaces the adapter's rows and shows or hides the empty view. RepaymentAdapter owns the one
 * mutable list behind listView, and ViewHolder fills each row from a RepaymentEntity.
 */
package com.meldatra.house.ui.pay

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.alibaba.fastjson.TypeReference
import com.meldatra.house.R
import com.meldatra.house.common.AppHelper
import com.meldatra.house.entity.pay.RepaymentEntity
import com.meldatra.house.net.HttpResult
import com.meldatra.house.net.NetRequest
import com.meldatra.house.net.function.BusinessFunction
import com.meldatra.house.net.function.ParserFunction
import com.meldatra.house.net.observer.RefreshObserver
import com.meldatra.house.ui.CommonBaseActivity
import com.meldatra.house.utils.BusinessHelper
import com.meldatra.house.utils.UiHelper
import com.meldatra.house.widget.refresh.SwipeRefreshLayout
import com.meldatra.house.widget.refresh.SwipeRefreshLayoutDirection
import kotlinx.android.synthetic.main.activity_repayment_list.*
import kotlinx.android.synthetic.main.item_repayment.view.*
import java.text.SimpleDateFormat
import java.util.Date

class RepaymentListActivity : CommonBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_repayment_list)

        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_color_1, R.color.swipe_color_2, R.color.swipe_color_3, R.color.swipe_color_4)

        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh(direction: SwipeRefreshLayoutDirection?) {
                fetchData()
            }

        })
        swipeRefreshLayout.setSwipeableChildren(R.id.listView)
        // Reading mAdapter here creates it lazily, so the list is bound to an empty adapter before
        // any data arrives.
        listView.adapter = mAdapter
    }

    /**
     * The title and empty-view text are set after onCreate has finished for both this class and
     * its base class.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        setTitle("我要还款")
        mEmptyTextView.text = "您当前没有任何账单哦";
    }

    override fun onStart() {
        super.onStart()
        // The refresh is posted to the main thread's queue instead of started inline, so it runs
        // after the current onStart call returns.
        swipeRefreshLayout.post(object : Runnable {
            override fun run() {
                swipeRefreshLayout.startRefreshing()
                fetchData()
            }
        })
    }


    private fun fetchData(){
        NetRequest.create("https://www.lender.example/app/ajax/loan/repay/list", object : TypeReference<HttpResult<ArrayList<RepaymentEntity>>>() {

        }).build()
                .compose(ParserFunction())
                .map(object : BusinessFunction<HttpResult<ArrayList<RepaymentEntity>>, SwipeRefreshLayoutDirection>() {
                    override fun onSuccess(httpResult: HttpResult<ArrayList<RepaymentEntity>>): SwipeRefreshLayoutDirection {
                        // Only errorCode 0 counts as success. Any other code shows a toast and
                        // leaves the current rows unchanged.
                        if(httpResult.errorCode == 0) {
                            // Null and empty data are treated alike. For example, a response with
                            // an empty list clears the rows, getCount becomes 0, and the empty
                            // view is shown.
                            if(httpResult.data != null && !httpResult.data.isEmpty()) {
                                mAdapter.refreshData(httpResult.data)
                                mEmptyView.visibility = View.GONE
                            }else{
                                mAdapter.refreshData(ArrayList())
                                mEmptyView.visibility = View.VISIBLE
                            }
                        }else{
                            toastErrorMessage()
                        }
                        // Every onSuccess path reaches this return, including a non-zero
                        // errorCode, so the observer always receives the layout's direction.
                        return swipeRefreshLayout.getSupportDirection()
                    }


                }).subscribe(object : RefreshObserver(mObservers, swipeRefreshLayout) {
                    // After the base observer has handled the failure, the empty view is shown,
                    // but the adapter's existing rows are not cleared.
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        mEmptyView.visibility = View.VISIBLE
                    }
                })
    }

    override fun onDestroy() {
        super.onDestroy()
        // The listener is cleared so the layout no longer holds this activity's anonymous refresh
        // listener.
        swipeRefreshLayout.setOnRefreshListener(null)
    }

    override fun getTag(): String {
        return TAG
    }

    companion object {
        var TAG: String = RepaymentListActivity::class.java.getSimpleName()!!
    }


    inner class ViewHolder(val itemView: View){

        /**
         * Each holder, and so each inflated row view, creates its own formatter on its first bind.
         */
        private val mSDF: SimpleDateFormat by lazy {
            AppHelper.getSdf("yyyy.MM.dd")
        }

        fun bind(entity: RepaymentEntity){
            itemView.type_tv.setText(entity.loanTypeName)
            // UiHelper parses entity.color, with main_blue passed as the fallback colour.
            val bgColor:Int = UiHelper.parseColor(entity.color, resources.getColor(R.color.main_blue))
            itemView.type_tv.setBackgroundColor(bgColor)
            itemView.number_tv.setText(entity.loanId)
            itemView.state_tv.setText(entity.status)
            // amountFixed goes through formatAmountCent2Yuan, and the 元 unit is appended to the
            // result.
            itemView.approval_amount_tv.setText(BusinessHelper.formatAmountCent2Yuan(entity.amountFixed).toString() + "元")
            itemView.approval_period_tv.setText(entity.periodsFixed)
            itemView.repayment_method_tv.setText(entity.repayMode)
            itemView.total_period_tv.setText("${entity.waitRepayTerm}期")
            // Date(Long) treats repayDate as epoch milliseconds, and the formatter prints it as a
            // dotted year.month.day.
            itemView.repayment_date_tv.setText(mSDF.format(Date(entity.repayDate)))
            itemView.repayment_btn.setEnabled(entity.canRepay)
            // A click listener is attached only when canRepay is true, which matches the enabled
            // state set just above.
            if(entity.canRepay){
                itemView.repayment_btn.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(view: View?) {
                        val intent: Intent = Intent(this@RepaymentListActivity, MyRepaymentActivity::class.java)
                        // MyRepaymentActivity receives the bill's loanId under the extra key
                        // "loanId".
                        intent.putExtra("loanId", entity.loanId)
                        startActivity(intent)
                    }
                })
            }
        }
    }


    /**
     * One adapter serves the whole activity. refreshData changes its list in place rather than
     * swapping in a new list.
     */
    private val mAdapter: RepaymentAdapter by lazy {
        RepaymentAdapter(ArrayList())
    }

    private inner class RepaymentAdapter(var mDatas: ArrayList<RepaymentEntity>) : BaseAdapter() {



        /**
         * Clearing and then calling addData replaces every row and raises a single
         * notifyDataSetChanged.
         */
        fun refreshData(data: ArrayList<RepaymentEntity>){
            mDatas.clear()
            addData(data)
        }

        fun addData(data: ArrayList<RepaymentEntity>){
            mDatas.addAll(data)
            notifyDataSetChanged()
        }

        override fun getCount(): Int {
            return mDatas.size
        }

        override fun getItem(position: Int): RepaymentEntity {
            return mDatas[position]
        }

        /**
         * Ids are simply positions, so they are not stable from one refresh to the next.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var itemView: View? = convertView
            var mViewHolder: ViewHolder
            // A new row is inflated without attaching it to parent, and its holder is stored in
            // the tag. A recycled convertView instead reuses the holder already in its tag, so
            // findViewById-style lookups are not repeated.
            if(itemView == null){
                itemView = LayoutInflater.from(this@RepaymentListActivity).inflate(R.layout.item_repayment, parent, false)
                mViewHolder = ViewHolder(itemView)
                itemView.tag = mViewHolder
            }else{
                mViewHolder = itemView.tag as ViewHolder
            }
            mViewHolder.bind(mDatas[position])
            return itemView!!
        }
    }
}
