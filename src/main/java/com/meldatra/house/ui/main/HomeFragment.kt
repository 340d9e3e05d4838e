package com.meldatra.house.ui.main

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.TypeReference
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.meldatra.house.R
import com.meldatra.house.common.AppHelper
import com.meldatra.house.common.PageReferenceManager
import com.meldatra.house.entity.Announcement
import com.meldatra.house.entity.BannerBean
import com.meldatra.house.entity.GuideButtonBean
import com.meldatra.house.entity.RecommendProductBean
import com.meldatra.house.entity.user.User
import com.meldatra.house.net.HttpResult
import com.meldatra.house.net.NetRequest
import com.meldatra.house.net.function.BusinessFunction
import com.meldatra.house.net.function.ParserFunction
import com.meldatra.house.net.observer.RefreshObserver
import com.meldatra.house.ui.TabCommonFragment
import com.meldatra.house.utils.BitmapUtil
import com.meldatra.house.utils.MenuHelper
import com.meldatra.house.utils.SpHelper
import com.meldatra.house.utils.UiHelper
import com.meldatra.house.widget.BannerView
import com.meldatra.house.widget.CircleRectButton
import com.meldatra.house.widget.PointsView
import com.meldatra.house.widget.recycler.BaseRecyclerAdapter
import com.meldatra.house.widget.recycler.SpaceItemDecoration
import com.meldatra.house.widget.refresh.SwipeRefreshLayout
import com.meldatra.house.widget.refresh.SwipeRefreshLayoutDirection

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.disposables.Disposable

class HomeFragment : TabCommonFragment() {

    private lateinit var mAdapter: HomeAdapter
    private lateinit var mGuideLayout: LinearLayout
    private lateinit var mAnnouncementsLayout: LinearLayout
    internal lateinit var mBannerView: BannerView
    internal lateinit var mPointsView: PointsView
    private lateinit var mAnnouncementTextView: TextView
    private lateinit var mLayoutInflater: LayoutInflater
    private lateinit var mSwipeRefreshLayout: SwipeRefreshLayout

    override fun getLogTag(): String = TAG

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mLayoutInflater = inflater
        val rootView = mLayoutInflater.inflate(R.layout.fragment_home, container, false)
        initView(rootView)

        return rootView
    }

    private fun initView(rootView: View) {
        setupToolbar(rootView, R.menu.main_menu)
        mToolbar.navigationIcon = null

        mSwipeRefreshLayout = rootView.findViewById(R.id.mSwipeRefreshLayout)
        mSwipeRefreshLayout.setColorSchemeColors(resources.getColor(R.color.main_blue))
        mSwipeRefreshLayout.setOnRefreshListener { direction -> getDataFromNetwork() }

        val mRecyclerView = rootView.findViewById<RecyclerView>(R.id.pull_recycler_view)
        val spaceInt = resources.getDimensionPixelSize(R.dimen.dimen_9_dip)
        mRecyclerView.addItemDecoration(SpaceItemDecoration(spaceInt))

        val headerView = mLayoutInflater.inflate(R.layout.layout_home_header, mRecyclerView, false)
        mGuideLayout = headerView.findViewById<View>(R.id.top_guide_container) as LinearLayout
        mAnnouncementsLayout = headerView.findViewById<View>(R.id.announcement_container) as LinearLayout
        mAnnouncementsLayout.setOnClickListener { MenuHelper.gotoMessageActivity(mActivity, "announcement") }
        mAnnouncementTextView = headerView.findViewById<View>(R.id.announcement_tv) as TextView
        mBannerView = headerView.findViewById<View>(R.id.mBannerView) as BannerView
        mPointsView = headerView.findViewById<View>(R.id.mPointsView) as PointsView
        mBannerView.setOnBannerSelectedListener { position -> mPointsView.setSelected(position) }

        val footerView = mLayoutInflater.inflate(R.layout.layout_home_footer, mRecyclerView, false)
        val mCircleRectButton = footerView.findViewById<CircleRectButton>(R.id.hotline_btn)
        mCircleRectButton.setOnClickListener { view -> AppHelper.call(context) }

        context?.let {
            mAdapter = HomeAdapter(it, ArrayList())
            mAdapter.headerView = headerView
            mAdapter.footerView = footerView
            mRecyclerView.adapter = mAdapter
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mSwipeRefreshLayout.post {
            mSwipeRefreshLayout.startRefreshing()
            getDataFromNetwork()
        }
    }

    /**
     * 获取是否有新消息
     */
    private val newMessage: Observable<SwipeRefreshLayoutDirection>
        get() {
            return if (User.isLogin()) {
                val maxUnReadMsgId = SpHelper.getDefaultSharedPreferences()
                        .getLong("max_unread_message_id", 0)
                val maxUnReadNoticeId = SpHelper.getDefaultSharedPreferences()
                        .getLong("max_unread_notice_id", 0)
                NetRequest
                        .create("https://www.service.example/app/ajax/mystainfo/hasunread", object : TypeReference<JSONObject>() {})
                        .addParameter("msgId", maxUnReadMsgId.toString())
                        .build()
                        .compose(ParserFunction())
                        .map(object : BusinessFunction<JSONObject, SwipeRefreshLayoutDirection>() {
                            override fun onSuccess(httpResult: JSONObject): SwipeRefreshLayoutDirection {
                                val errorCode = httpResult.getIntValue("errorCode")
                                if (errorCode == 0) {
                                    val data = httpResult.getJSONObject("data")
                                    val msgUnRead = data.getLongValue("msgUnRead")
                                    if (msgUnRead > 0) {
                                        SpHelper.getDefaultSharedPreferences()
                                                .edit()
                                                .putBoolean("new_message", true)
                                                .putLong("new_message_count", msgUnRead)
                                                .apply()
                                    }

                                    prepareOptionsMenu(mToolbar.menu)
                                }
                                return SwipeRefreshLayoutDirection.TOP
                            }
                        })
            } else {
                Observable.create(ObservableOnSubscribe<SwipeRefreshLayoutDirection> { emitter ->
                    SpHelper.getDefaultSharedPreferences()
                            .edit()
                            .putBoolean("new_message", false)
                            .apply()

                    prepareOptionsMenu(mToolbar.menu)
                    emitter.onNext(SwipeRefreshLayoutDirection.TOP)
                    emitter.onComplete()
                })
            }
        }

    override fun onResume() {
        super.onResume()

        val mPageInfo = PageReferenceManager.getPageInfo(mPageId)
        if (mPageInfo == null || mPageInfo.state == PageReferenceManager.PageInfo.StateRefresh.NEED_TO_REFRESH) {
            getDataFromNetwork()
        }

        prepareOptionsMenu(mToolbar.menu)
    }

    private fun getDataFromNetwork() {
        val observable = Observable.mergeArrayDelayError<SwipeRefreshLayoutDirection>(allHomeButtons, allAnnouncements, newMessage, allBanners, allRecommendProducts)
        observable.subscribeWith(object : RefreshObserver(mObservers, mSwipeRefreshLayout) {
            override fun onSubscribe(d: Disposable) {
                super.onSubscribe(d)
                setRefreshStatus(PageReferenceManager.PageInfo.StateRefresh.REFRESHING)
            }

            override fun onError(e: Throwable) {
                super.onError(e)
                setRefreshStatus(PageReferenceManager.PageInfo.StateRefresh.NEED_TO_REFRESH)
            }

            override fun onComplete() {
                super.onComplete()
                setRefreshStatus(PageReferenceManager.PageInfo.StateRefresh.DONE)
            }
        })
    }

    private fun setRefreshStatus(state: PageReferenceManager.PageInfo.StateRefresh) {
        PageReferenceManager.setRefreshByKey(mPageId, state)
    }

    /**
     * 获取所有首页按钮
     */
    private val allHomeButtons: Observable<SwipeRefreshLayoutDirection>
        get() = NetRequest
                .create("https://www.service.example/app/ajax/home/button", object : TypeReference<HttpResult<List<GuideButtonBean>>>() {})
                .addParameter("serverApiVersion", SERVER_API_VERSION)
                .build()
                .compose(ParserFunction())
                .map(object : BusinessFunction<HttpResult<List<GuideButtonBean>>, SwipeRefreshLayoutDirection>() {
                    override fun onSuccess(httpResult: HttpResult<List<GuideButtonBean>>?): SwipeRefreshLayoutDirection {
                        if (httpResult != null && httpResult.errorCode == 0) {
                            addHomeButtonToGuideArea(httpResult.data)
                        } else {
                            toastErrorMessage()
                        }
                        return SwipeRefreshLayoutDirection.TOP
                    }
                })

    private fun addHomeButtonToGuideArea(buttonList: List<GuideButtonBean>) {
        if (mGuideLayout.childCount > 0) {
            mGuideLayout.removeAllViews()
        }
        for (entity in buttonList) {
            val guideBtn = mLayoutInflater.inflate(R.layout.layout_home_guide_button, mGuideLayout, false)
            guideBtn.setOnClickListener { view -> AppHelper.startActivity(context, entity) }
            val guideTextView = guideBtn.findViewById<TextView>(R.id.guide_tv)
            guideTextView.text = entity.title
            val guideImageView = guideBtn.findViewById<ImageView>(R.id.guide_iv)
            BitmapUtil.into(this, entity.image, guideImageView)
            mGuideLayout.addView(guideBtn)
        }
    }

    /**
     * 获取所有首页公告
     */
    private val allAnnouncements: Observable<SwipeRefreshLayoutDirection>
        get() = NetRequest
                .create("https://help.service.example/element/fydnotice/index.json", object : TypeReference<List<Announcement>>() {})
                .method("GET")
                .build()
                .compose(ParserFunction())
                .map(object : BusinessFunction<List<Announcement>, SwipeRefreshLayoutDirection>() {
                    override fun onSuccess(httpResult: List<Announcement>?): SwipeRefreshLayoutDirection {
                        if (httpResult != null && !httpResult.isEmpty()) {
                            mAnnouncementsLayout.visibility = View.VISIBLE
                            mAnnouncementTextView.text = httpResult[0].title
                        } else {
                            mAnnouncementsLayout.visibility = View.GONE
                        }
                        return SwipeRefreshLayoutDirection.TOP
                    }
                })

    /**
     * 获取所有轮播图
     */
    private val allBanners: Observable<SwipeRefreshLayoutDirection>
        get() = NetRequest
                .create("https://www.service.example/app/ajax/home/banner", object : TypeReference<HttpResult<List<BannerBean>>>() {})
                .addParameter("serverApiVersion", SERVER_API_VERSION)
                .build()
                .compose(ParserFunction())
                .map(object : BusinessFunction<HttpResult<List<BannerBean>>, SwipeRefreshLayoutDirection>() {
                    override fun onSuccess(httpResult: HttpResult<List<BannerBean>>?): SwipeRefreshLayoutDirection {
                        if (httpResult != null && httpResult.errorCode == 0) {
                            val beanList = httpResult.data
                            if (beanList != null && !beanList.isEmpty()) {
                                mBannerView.visibility = View.VISIBLE
                                mPointsView.visibility = View.VISIBLE
                                val images = beanList.map { it.image }
                                mPointsView.setPoints(images.size, resources.getDimensionPixelSize(R.dimen.dimen_6_dip), R.drawable.point_blue_selector)
                                mPointsView.setSelected(mBannerView.position)
                                mBannerView.loadImages(images) { path, view ->
                                    val radius = resources.getDimensionPixelSize(R.dimen.dimen_2_dip)
                                    BitmapUtil.with(this@HomeFragment)
                                            .load(path)
                                            .apply(RequestOptions.bitmapTransform(RoundedCorners(radius)))
                                            .into(view!!)
                                }
                                mBannerView.setOnBannerClickListener { position -> AppHelper.startActivity(context, beanList[position]) }
                            } else {
                                mBannerView.visibility = View.GONE
                                mPointsView.visibility = View.GONE
                            }
                        } else {
                            toastErrorMessage()
                        }
                        return SwipeRefreshLayoutDirection.TOP
                    }
                })

    /**
     * 获取所有推荐项目
     */
    private val allRecommendProducts: Observable<SwipeRefreshLayoutDirection>
        get() = NetRequest
                .create("https://www.service.example/app/ajax/home/recommendProduct", object : TypeReference<HttpResult<List<RecommendProductBean>>>() {})
                .addParameter("serverApiVersion", SERVER_API_VERSION)
                .build()
                .compose(ParserFunction())
                .map(object : BusinessFunction<HttpResult<List<RecommendProductBean>>, SwipeRefreshLayoutDirection>() {
                    override fun onSuccess(httpResult: HttpResult<List<RecommendProductBean>>?): SwipeRefreshLayoutDirection {
                        if (httpResult != null && httpResult.errorCode == 0) {
                            mAdapter.refresh(httpResult.data)
                        } else {
                            toastErrorMessage()
                        }
                        return SwipeRefreshLayoutDirection.TOP
                    }
                })

    override fun prepareOptionsMenu(menu: Menu) {
        val item = menu.findItem(R.id.action_message_center)
        item.isVisible = true
        val newMessage = SpHelper.getDefaultSharedPreferences().getBoolean("new_message", false)
        if (newMessage) {
            menu.findItem(R.id.action_message_center).setIcon(R.drawable.icon_message_new)
        } else {
            menu.findItem(R.id.action_message_center).setIcon(R.drawable.icon_message)
        }
        super.prepareOptionsMenu(menu)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mBannerView.onDestroy()
    }

    private class HomeAdapter(val mContext: Context, data: List<RecommendProductBean>) : BaseRecyclerAdapter<RecommendProductBean>(data) {
        override fun getLayoutId(itemType: Int): Int {
            return R.layout.item_home_recommend
        }

        override fun bindData(holder: BaseRecyclerAdapter.BaseViewHolder, position: Int, itemType: Int) {
            val product = getData()[position]
            val mLabelTextView = holder.getView(R.id.label_tv) as TextView
            val mTitleTextView = holder.getView(R.id.title_tv) as TextView
            val mSubtitleTextView = holder.getView(R.id.subtitle_tv) as TextView
            val mPeriodTextView = holder.getView(R.id.period_tv) as TextView
            val mMethodTextView = holder.getView(R.id.method_tv) as TextView
            val mLeftContainer = holder.getView(R.id.left_container)

            val leftColor = UiHelper.parseColor(product.color, mContext.resources.getColor(R.color.main_blue))
            val bgDrawable = UiHelper.getShapeDrawable(leftColor,
                    mContext.resources.getDimensionPixelSize(R.dimen.dimen_2_dip),
                    0, 0, mContext.resources.getDimensionPixelSize(R.dimen.dimen_2_dip))
            mLeftContainer.background = bgDrawable

            mTitleTextView.text = product.name
            mSubtitleTextView.text = product.feature
            mPeriodTextView.text = product.period
            mMethodTextView.text = product.repay

            if (TextUtils.isEmpty(product.labelText)) {
                mLabelTextView.visibility = View.GONE
            } else {
                mLabelTextView.visibility = View.VISIBLE
                mLabelTextView.text = product.labelText
            }

            holder.getView(R.id.item).setOnClickListener { view -> AppHelper.startWebView(mContext, product.name + "产品介绍", product.url) }
        }
    }

    companion object {

        val TAG: String = HomeFragment::class.java.simpleName

        private const val SERVER_API_VERSION = "1.1"

        @JvmStatic
        fun newInstance(code: String): HomeFragment {
            val fragment = HomeFragment()
            val b = Bundle()
            b.putString("code", code)
            fragment.arguments = b
            return fragment
        }
    }
}
