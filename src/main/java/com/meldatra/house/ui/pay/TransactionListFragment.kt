/*
 * Shows a paged list of transactions in a pull-to-refresh list, loading from one of two endpoints
 * chosen by the fragment's "code" argument. onCreate picks the endpoint, onViewCreated wires the
 * refresh layout and the adapter, and onActivityCreated posts the first page-1 load. Every refresh
 * or load-more goes through fetchData, which parses the response, replaces or appends adapter
 * rows, and shows or hides the empty view. mPageNum is shared between the refresh listener and the
 * request callbacks, and those callbacks roll it back when a later page fails.
 */
package com.meldatra.house.ui.pay

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.alibaba.fastjson.TypeReference
import com.meldatra.house.R
import com.meldatra.house.entity.pay.TransactionLogEntity
import com.meldatra.house.net.HttpResult
import com.meldatra.house.net.NetRequest
import com.meldatra.house.net.function.BusinessFunction
import com.meldatra.house.net.function.ParserFunction
import com.meldatra.house.net.observer.RefreshObserver
import com.meldatra.house.ui.TabCommonFragment
import com.meldatra.house.ui.huaxia.HXDetailActivity
import com.meldatra.house.utils.BusinessHelper
import com.meldatra.house.widget.recycler.BaseRecyclerAdapter
import com.meldatra.house.widget.refresh.MultiSwipeRefreshLayout
import com.meldatra.house.widget.refresh.SwipeRefreshLayout
import com.meldatra.house.widget.refresh.SwipeRefreshLayoutDirection

class TransactionListFragment : TabCommonFragment() {

    companion object {
        var TAG: String = TransactionListFragment::class.java.simpleName

        /**
         * Stores the tab code under the "code" key that onCreate reads back; only "detail" and
         * "freeze" select an endpoint.
         */
        fun newInstance(code: String): TransactionListFragment {
            val fragment = TransactionListFragment()
            val args = Bundle()
            args.putString("code", code)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Set only in onCreate; a code that matches neither tab leaves it as the empty string.
     */
    private var mRequestUrl = ""
    /**
     * One-based number of the last page requested: reset to 1 by a top pull, raised by one for a
     * pull from any other direction.
     */
    private var mPageNum = 1
    /**
     * Built on first access with an empty list; it belongs to the fragment, so it outlives a
     * destroyed and recreated view.
     */
    private val mAdapter: TransactionAdapter by lazy {
        TransactionAdapter(ArrayList<TransactionLogEntity.TransactionEntity>())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val tabCode = arguments?.getString("code")
        // TextUtils.equals treats a missing argument as matching neither code, so a null tabCode
        // falls through without throwing.
        if (TextUtils.equals(tabCode, "detail")) {
            mRequestUrl = "https://api.example/app/ajax/account/transact/list"

        } else if (TextUtils.equals(tabCode, "freeze")) {
            mRequestUrl = "https://api.example/app/ajax/account/transact/block/list"

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_transaction_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.view!!.findViewById<MultiSwipeRefreshLayout>(R.id.swipeRefreshLayout).setColorSchemeResources(
                R.color.swipe_color_1,
                R.color.swipe_color_2,
                R.color.swipe_color_3,
                R.color.swipe_color_4)

        // Passes the empty view's id to the refresh layout as a swipeable child, alongside the
        // list.
        this.view!!.findViewById<MultiSwipeRefreshLayout>(R.id.swipeRefreshLayout).setSwipeableChildren(R.id.mEmptyView)
        this.view!!.findViewById<MultiSwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh(direction: SwipeRefreshLayoutDirection) {
                // A pull from the top reloads from page 1. Any other direction asks for the page
                // after the last one loaded. The counter moves before the request is sent, and
                // back if that page fails.
                this@TransactionListFragment.mPageNum = if (direction == SwipeRefreshLayoutDirection.TOP) {
                    1
                } else {
                    this@TransactionListFragment.mPageNum + 1
                }
                fetchData(direction, mPageNum)
            }

        })
        this.view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        this.view!!.findViewById<TextView>(R.id.mEmptyTextView).text = "您当前还未有任何交易哦"

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The posted task runs after the current main-thread work. mPageNum is still 1 here, so
        // the first request is a page-1 TOP load that replaces the adapter's contents.
        view!!.findViewById<MultiSwipeRefreshLayout>(R.id.swipeRefreshLayout).post(object : Runnable {
            override fun run() {
                view!!.findViewById<MultiSwipeRefreshLayout>(R.id.swipeRefreshLayout).startRefreshing()
                fetchData(SwipeRefreshLayoutDirection.TOP, mPageNum)
            }

        })
    }

    /**
     * Requests pageNum with ten rows per page and the role from HXDetailActivity. The response is
     * parsed and then handled in the map step. direction decides whether rows replace the list
     * (TOP) or are appended. pageNum is the value captured at call time and is used to roll
     * mPageNum back. Example: after page 2 a bottom pull requests page 3, and if that fails
     * mPageNum returns to 2.
     */
    private fun fetchData(direction: SwipeRefreshLayoutDirection, pageNum: Int) {
        NetRequest.create(mRequestUrl, object : TypeReference<HttpResult<TransactionLogEntity>>() {})
                .addParameter("pageNo", pageNum.toString())
                .addParameter("pageSize", "10")
                .addParameter("userRole", HXDetailActivity.userRole.toString())
                .build()
                .compose(ParserFunction<TransactionLogEntity>())
                .map(object : BusinessFunction<HttpResult<TransactionLogEntity>, SwipeRefreshLayoutDirection>() {
                    // Runs for a response that parsed; the errorCode check below still separates
                    // business success from failure. It returns the layout's supportDirection as
                    // the value passed on to the observer.
                    override fun onSuccess(httpResult: HttpResult<TransactionLogEntity>): SwipeRefreshLayoutDirection {
                        if (httpResult.errorCode == 0) {
                            // A zero total shows the empty view and leaves the adapter's rows as
                            // they were.
                            if (httpResult.data.total != 0) {
                                val list = httpResult.data.list
                                if (direction == SwipeRefreshLayoutDirection.TOP) {
                                    // TOP replaces every row, while other directions append, so
                                    // rows from earlier pages stay above the new page.
                                    mAdapter.refresh(list)
                                } else {
                                    mAdapter.addData(list)

                                }

                                this@TransactionListFragment.view!!.findViewById<LinearLayout>(R.id.mEmptyView).visibility = View.GONE

                            } else {
                                this@TransactionListFragment.view!!.findViewById<LinearLayout>(R.id.mEmptyView).visibility = View.VISIBLE
                            }
                        } else {
                            // A non-zero error code on a later page steps mPageNum back by one. A
                            // failed TOP load already keeps it at 1.
                            if (direction != SwipeRefreshLayoutDirection.TOP) mPageNum = pageNum - 1
                            toastErrorMessage()
                        }
                        return this@TransactionListFragment.view!!.findViewById<MultiSwipeRefreshLayout>(R.id.swipeRefreshLayout).supportDirection
                    }

                })
                .subscribe(object : RefreshObserver(mObservers, view!!.findViewById<MultiSwipeRefreshLayout>(R.id.swipeRefreshLayout)) {
                    // Runs RefreshObserver's own error handling first, then applies this
                    // fragment's page and empty-view rules.
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        // Only a failed TOP load shows the empty view. A failed page load leaves
                        // the rows already shown, and the next pull asks for that page again.
                        if (direction == SwipeRefreshLayoutDirection.TOP) {
                            this@TransactionListFragment.view!!.findViewById<LinearLayout>(R.id.mEmptyView).visibility = View.VISIBLE
                        } else {
                            mPageNum = pageNum - 1
                        }
                    }
                })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the listener so a pull can no longer start a request through this fragment once
        // its view is gone.
        view!!.findViewById<MultiSwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(null)
    }

    override fun getLogTag(): String {
        return TAG
    }

    /**
     * Each row uses the single item_transaction layout whatever its item type.
     */
    private class TransactionAdapter(data: List<TransactionLogEntity.TransactionEntity>)
        : BaseRecyclerAdapter<TransactionLogEntity.TransactionEntity>(data) {
        override fun getLayoutId(itemType: Int): Int {
            return R.layout.item_transaction
        }

        /**
         * Shows the business type and the time as given. The money text joins the entry's symbol,
         * the amount passed through BusinessHelper.formatAmountCent2Yuan, and the 元 suffix.
         */
        override fun bindData(holder: BaseViewHolder, position: Int, itemType: Int) {
            (holder.getView(R.id.businessTypeTextView) as TextView).text = data[position].businessType
            (holder.getView(R.id.timeTextView) as TextView).text = data[position].time
            (holder.getView(R.id.moneyTextView) as TextView).text = "${data[position].symbol}${BusinessHelper.formatAmountCent2Yuan(data[position].amount)}元"

        }
    }
}
