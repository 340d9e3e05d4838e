/*
 * Shows a pull-to-refresh list of announcements fetched from a fixed JSON address, and opens an
 * announcement's link in a web page screen when its detail area is tapped. onViewCreated wires up
 * the refresh layout, the list and the adapter, then posts a first refresh. That posted refresh
 * and every later swipe both call fetchMessages. fetchMessages replaces the shared messageItems
 * list and notifies the adapter, which reads that list directly, then emits TOP to
 * RefreshObserver.
 */
package com.meldatra.house.ui.message

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.alibaba.fastjson.TypeReference
import com.meldatra.house.R
import com.meldatra.house.entity.Announcement
import com.meldatra.house.net.NetRequest
import com.meldatra.house.net.NullObject
import com.meldatra.house.net.function.BusinessFunction
import com.meldatra.house.net.function.ParserFunction
import com.meldatra.house.net.observer.RefreshObserver
import com.meldatra.house.ui.TabCommonFragment
import com.meldatra.house.ui.web.WebViewActivity
import com.meldatra.house.widget.refresh.MultiSwipeRefreshLayout
import com.meldatra.house.widget.refresh.SwipeRefreshLayout
import com.meldatra.house.widget.refresh.SwipeRefreshLayoutDirection

import io.reactivex.functions.Function

class MessageAnnouncementFragment: TabCommonFragment() {
    companion object {
        val TAG = MessageAnnouncementFragment::class.simpleName

        @JvmStatic
        fun newInstance(code: String): MessageAnnouncementFragment {
            val fragment = MessageAnnouncementFragment()
            val b = Bundle()
            b.putString("code", code)
            fragment.arguments = b
            return fragment
        }
    }

    private lateinit var mSwipeRefreshLayout: MultiSwipeRefreshLayout
    private lateinit var mListView: ListView
    private lateinit var mMessageAdapter : MessageAdapter
    /**
     * Starts empty, so the adapter reports zero rows and the list shows its empty view until a
     * fetch succeeds. It is swapped for a whole new list on each fetch and is never changed in
     * place.
     */
    private var messageItems: List<Announcement> = ArrayList<Announcement>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.template_refresh_list_view_no_toolbar, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh)
        mSwipeRefreshLayout.setColorSchemeColors(resources.getColor(R.color.main_blue))
        (getView()!!.findViewById<View>(R.id.mEmptyTextView) as TextView).text = "暂无消息"
        mListView = view.findViewById<View>(R.id.list) as ListView
        // The empty view is registered along with the list because it takes the list's place while
        // messageItems is empty.
        mSwipeRefreshLayout.setSwipeableChildren(R.id.list, R.id.mEmptyView)
        mListView.emptyView = getView()!!.findViewById<LinearLayout>(R.id.mEmptyView)
        mListView.dividerHeight = resources.getDimensionPixelSize(R.dimen.dimen_9_dip)
        mMessageAdapter = MessageAdapter()
        mListView.adapter = mMessageAdapter

        mSwipeRefreshLayout.onRefreshListener = object: SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh(direction: SwipeRefreshLayoutDirection) {
                fetchMessages()
            }
        }

        // post waits until the layout is attached, so the refresh spinner can be shown before the
        // first fetch starts.
        mSwipeRefreshLayout.post {
            mSwipeRefreshLayout.startRefreshing()
            fetchMessages()
        }

    }

    /**
     * The Disposable that subscribeWith returns is not kept here. The observer instead receives
     * mObservers.
     */
    @SuppressLint("CheckResult")
    fun fetchMessages() {
        NetRequest.create<List<Announcement>>("https://help.company.example/notice/index.json",
                object : TypeReference<List<Announcement>>() {

                }).method("GET").noUserInfo().build().compose(ParserFunction())
                .map(object : BusinessFunction<List<Announcement>, NullObject>() {
                    // A null result leaves the old list and rows unchanged. NullObject is returned
                    // in both cases because RxJava 2 does not allow map to emit null.
                    override fun onSuccess(httpResult: List<Announcement>?): NullObject {
                        if (httpResult != null) {
                            messageItems = httpResult
                            mMessageAdapter.notifyDataSetChanged()
                        }
                        return NullObject.NULL_OBJECT
                    }
                }).map(object : Function<NullObject, SwipeRefreshLayoutDirection> {
                    // Turns every successful result into TOP, which is the value RefreshObserver
                    // receives.
                    override fun apply(result: NullObject): SwipeRefreshLayoutDirection {
                        return SwipeRefreshLayoutDirection.TOP
                    }
                })
                .subscribeWith(RefreshObserver(mObservers, mSwipeRefreshLayout))
    }

    override fun getLogTag(): String? {
        return TAG
    }

    /**
     * An inner class, so it can read the fragment's current messageItems and mListView.
     */
    inner class MessageAdapter: BaseAdapter() {
        override fun getCount(): Int {
            return messageItems.size
        }

        override fun getItem(position: Int): Announcement {
            return messageItems.get(position)
        }

        override fun getItemId(position: Int): Long {
            // The row position is used as the id, so ids are not stable when the list is replaced.
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView

            val viewHolder: ViewHolder
            // Inflates a row and looks up its views only on first use. A recycled row gets its
            // cached holder back from the tag.
            if (convertView == null) {
                val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                // mListView supplies the layout params, and attachToRoot is false because ListView
                // attaches the returned row itself.
                convertView = inflater.inflate(R.layout.item_announcement, mListView, false)
                viewHolder = ViewHolder()
                viewHolder.titleTextView = convertView!!.findViewById<View>(R.id.title) as TextView
                viewHolder.detailView = convertView.findViewById(R.id.detail_layout)
                viewHolder.time = convertView.findViewById<View>(R.id.time) as TextView
                convertView.setTag(viewHolder)
            } else {
                viewHolder = convertView.getTag() as ViewHolder
            }
            val item = messageItems[position]
            viewHolder.titleTextView!!.text = item.title
            viewHolder.time!!.text = item.time
            // The listener is set again on every bind. Otherwise a recycled row would open the
            // link of the item it showed before.
            viewHolder.detailView!!.setOnClickListener {
                val intent = Intent(activity, WebViewActivity::class.java)
                intent.putExtra("title", "公告详情")
                intent.putExtra("url", item.link)
                intent.putExtra("hide_action_menu",true)
                startActivity(intent)
            }
            return convertView
        }

    }

    /**
     * The fields are nullable because getView fills them after the holder is constructed.
     */
    private class ViewHolder {
        internal var titleTextView: TextView? = null
        internal var detailView: View? = null
        internal var time: TextView? = null
    }
}
