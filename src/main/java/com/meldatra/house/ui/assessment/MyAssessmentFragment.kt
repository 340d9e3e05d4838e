/*
 * Shows a paged list of assessment records from the server, filtered by a status type and backed
 * by a pull-to-refresh layout. newInstance stores the type in the arguments and onCreate reads it
 * back. onViewCreated builds the list and picks the empty message, and onActivityCreated wires the
 * refresh directions and starts the first load. fetchInfo requests one page, then either replaces
 * or appends the adapter rows. It hands RefreshObserver a direction for the refresh layout. The
 * shared state is mDatas, which the adapter reads, along with mCurPage and mType.
 */
package com.meldatra.house.ui.assessment

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.TypeReference
import com.meldatra.house.R
import com.meldatra.house.common.AppHelper
import com.meldatra.house.entity.MyAssessmentEntity
import com.meldatra.house.net.HttpResult
import com.meldatra.house.net.NetRequest
import com.meldatra.house.net.function.BusinessFunction
import com.meldatra.house.net.function.ParserFunction
import com.meldatra.house.net.observer.RefreshObserver
import com.meldatra.house.ui.CommonFragment
import com.meldatra.house.widget.recycler.BaseRecyclerAdapter
import com.meldatra.house.widget.refresh.SwipeRefreshLayoutDirection
import kotlinx.android.synthetic.main.fragment_my_assessment.*

class MyAssessmentFragment : CommonFragment() {

    // Backing list handed to the adapter when it is built; rows change through the adapter's
    // refresh and addData, not by direct edits here.
    private val mDatas = arrayListOf<MyAssessmentEntity>()

    // Sent as the "status" parameter. It also chooses the empty message and whether rows show the
    // price section.
    var mType = MyAssessmentActivity.SUCCESS

    // Last page that loaded successfully, starting from 0. After pages 0 and 1 load it is 1, so a
    // bottom pull asks for page 2. If that request fails it stays 1, and the next bottom pull asks
    // for page 2 again.
    var mCurPage = 0

    // Assigned in onViewCreated, so fetchInfo must not run before the view exists.
    private lateinit var mAdapter: MyAssessmentAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This throws unless arguments were set, as newInstance does. A missing "type" key reads
        // as 0, which overwrites the default of SUCCESS.
        arguments!!.let {
            mType = it.getInt("type")
        }
    }

    override fun getLogTag(): String? = TAG

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_my_assessment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mSwipeRefreshLayout.setColorSchemeResources(R.color.swipe_color_1, R.color.swipe_color_2,
                R.color.swipe_color_3, R.color.swipe_color_4)

        // Vertical, non-reversed list.
        mRecyclerView.layoutManager = LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false)
        mAdapter = MyAssessmentAdapter(mDatas)
        mRecyclerView.adapter = mAdapter

        mSwipeRefreshLayout.setSwipeableChildren(R.id.mRecyclerView, R.id.mEmptyView)

        // Types LOADING, SUCCESS and FAIL choose the empty message. Any other value leaves the
        // layout's own text.
        when (mType) {
            MyAssessmentActivity.LOADING -> {
                mEmptyTextView.text = "暂无询值信息"
            }
            MyAssessmentActivity.SUCCESS -> {
                mEmptyTextView.text = "暂无询值成功信息"
            }
            MyAssessmentActivity.FAIL -> {
                mEmptyTextView.text = "暂无询值失败信息"
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A pull from the top reloads from page 0; any other direction asks for the page after
        // mCurPage.
        mSwipeRefreshLayout.setOnRefreshListener { direction ->
            if (direction == SwipeRefreshLayoutDirection.TOP) {
                fetchInfo(0)
            } else {
                fetchInfo(mCurPage + 1)
            }
        }

        // Posting defers the first load to the view's message queue, so it runs after the current
        // setup step returns rather than inside it.
        mSwipeRefreshLayout.post {
            fetchInfo(0)
        }
    }

    private fun fetchInfo(page: Int) {
        val params = hashMapOf<String, String>()
        params["curPage"] = page.toString()
        // Page size is fixed at 10 per request.
        params["pageNum"] = 10.toString()
        params["status"] = mType.toString()
        NetRequest.create("https://www.lending.example/app/ajax/account/xz/list", object : TypeReference<HttpResult<JSONObject>>() {})
                .addParameters(params)
                .build()
                .compose(ParserFunction())
                .map(object : BusinessFunction<HttpResult<JSONObject>, SwipeRefreshLayoutDirection>() {
                    // Returns the direction to pass on to RefreshObserver. Only errorCode 0
                    // touches mCurPage or the rows.
                    override fun onSuccess(httpResult: HttpResult<JSONObject>): SwipeRefreshLayoutDirection? {
                        return if (httpResult.errorCode == 0) {
                            mCurPage = page
                            // The "list" array is turned back into JSON text and parsed again into
                            // typed entities.
                            val datas = JSON.parseArray(httpResult.data.getJSONArray("list").toJSONString(),
                                    MyAssessmentEntity::class.java)
                            if (page == 0) {
                                // Page 0 replaces every row, so a top pull drops any later pages
                                // already appended.
                                mAdapter.refresh(datas)
                            } else {
                                mAdapter.addData(datas)
                            }
                            // An empty first page shows the empty view (a later one keeps the
                            // rows); an empty page limits the layout to
                            // pull-from-top, so no further load-more is offered. Any non-empty
                            // page re-enables both directions.
                            if (datas.isEmpty()) {
                                if (page == 0) mEmptyView.visibility = View.VISIBLE
                                SwipeRefreshLayoutDirection.TOP
                            } else {
                                mEmptyView.visibility = View.GONE
                                SwipeRefreshLayoutDirection.BOTH
                            }
                        } else {
                            toastErrorMessage()
                            // On a server error the current supportDirection is returned
                            // unchanged, so the allowed pull directions stay as they were.
                            mSwipeRefreshLayout.supportDirection
                        }
                    }
                })
                .safeSubscribe(RefreshObserver(mObservers, mSwipeRefreshLayout))
    }

    // Inner class so bindData can read mType and start activities through the fragment.
    inner class MyAssessmentAdapter(data: MutableList<MyAssessmentEntity>)
        : BaseRecyclerAdapter<MyAssessmentEntity>(data) {

        override fun getLayoutId(itemType: Int): Int {
            return R.layout.item_my_assessment
        }

        override fun bindData(holder: BaseViewHolder?, position: Int, itemType: Int) {
            if (holder == null)
                return

            // Row data comes from the adapter's own list at this position.
            val entity = getData()[position]
            (holder.getView(R.id.location) as TextView).text = entity.locationInfo
            (holder.getView(R.id.query_time) as TextView).text = entity.createTime + " 评估"

            // Each bind sets a new listener, which replaces the one a recycled view held and
            // captures this row's entity.
            holder.itemView.setOnClickListener {
                val intent = Intent(activity, MyAssessmentDetailActivity::class.java)
                // The detail screen receives the record's xzId under "assessment_detail_id".
                intent.putExtra("assessment_detail_id", entity.xzId)
                startActivity(intent)
            }

            // Only SUCCESS shows the price section. Views are recycled, so the other branch must
            // hide it again.
            if (mType == MyAssessmentActivity.SUCCESS) {
                holder.getView(R.id.evaluate_stub).visibility = View.VISIBLE
                (holder.getView(R.id.all_price) as TextView).text = (entity.allPrice / 1000000).toString()
                (holder.getView(R.id.amount) as TextView).text = (entity.referPrice / 1000000).toString()
                // This button opens the main screen with "tab_code" set to "home".
                holder.getView(R.id.button).setOnClickListener {
                    val intent = AppHelper.makeMainIntent(activity)
                    intent.putExtra("tab_code", "home")
                    startActivity(intent)
                }
            } else {
                holder.getView(R.id.evaluate_stub).visibility = View.GONE
            }
        }
    }

    companion object {

        val TAG: String? = MyAssessmentFragment::class.simpleName

        /**
         * Creates the fragment with its type in the arguments bundle. Without those arguments,
         * onCreate would fail on its non-null assertion.
         */
        fun newInstance(type: Int): MyAssessmentFragment {
            val fragment = MyAssessmentFragment()
            val args = Bundle()
            args.putInt("type", type)
            fragment.arguments = args
            return fragment
        }
    }
}
