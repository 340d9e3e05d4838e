/*
 * Shows a server-backed, paged message list with pull-to-refresh from both ends, and reports a
 * message as read when its row is tapped. onViewCreated wires the list, adapter and refresh
 * layout, then posts a first load of page PAGE_START. onRefresh picks between reloading that page
 * and appending mNextPageNo. Each successful response goes through resolveMessages, which rewrites
 * messageItems (the list MessageAdapter reads), advances the page counter and records the first
 * item's id in shared preferences. Tapping a row calls gotoDetail, which posts the read status to
 * the server and then opens the message's web page or in-app target.
 */
package com.meldatra.house.ui.message

import android.content.Context
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.TypeReference
import com.meldatra.house.R
import com.meldatra.house.common.AppHelper
import com.meldatra.house.common.PageReferenceManager
import com.meldatra.house.entity.MessageItem
import com.meldatra.house.net.HttpResult
import com.meldatra.house.net.NetRequest
import com.meldatra.house.net.NullObject
import com.meldatra.house.net.function.BusinessFunction
import com.meldatra.house.net.function.ParserFunction
import com.meldatra.house.net.observer.ProgressObserver
import com.meldatra.house.net.observer.RefreshObserver
import com.meldatra.house.ui.TabCommonFragment
import com.meldatra.house.ui.main.MyFragment
import com.meldatra.house.utils.IntentHelper
import com.meldatra.house.widget.refresh.MultiSwipeRefreshLayout
import com.meldatra.house.widget.refresh.SwipeRefreshLayout
import com.meldatra.house.widget.refresh.SwipeRefreshLayoutDirection

import java.util.Date

class MessageFragment : TabCommonFragment(), SwipeRefreshLayout.OnRefreshListener {
  private lateinit var mMessageAdapter: MessageAdapter
  private lateinit var mSwipeRefreshLayout: MultiSwipeRefreshLayout
  private val messageItems = ArrayList<MessageItem>()
  /**
   * Page asked for on a pull that is not from the top. After each successful load it becomes
   * pageNum + 1, so loading page 0 leaves it at 1.
   */
  private var mNextPageNo: Int = PAGE_START
  /**
   * Sent as the "status" request parameter. Nothing in this class reassigns it, so it stays 0.
   */
  private var mCurrentMessageType: Int = 0

  private lateinit var mListView: ListView

  override fun getLogTag(): String? = TAG

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_message, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    mSwipeRefreshLayout = view.findViewById(R.id.swipeLayout)
    mSwipeRefreshLayout
        .setColorSchemeResources(R.color.swipe_color_1, R.color.swipe_color_2, R.color.swipe_color_3, R.color.swipe_color_4)
    val emptyText: TextView = view.findViewById(R.id.mEmptyTextView)
    emptyText.text = "暂无消息"
    mListView = view.findViewById(R.id.list)

    val emptyView: LinearLayout = view.findViewById(R.id.mEmptyView)
    mListView.emptyView = emptyView

    mMessageAdapter = MessageAdapter()
    mListView.adapter = mMessageAdapter

    // Both the list and its empty view are registered, because either one may be the visible child
    // when a pull starts.
    mSwipeRefreshLayout.setSwipeableChildren(R.id.list, R.id.mEmptyView)
    mSwipeRefreshLayout.direction = SwipeRefreshLayoutDirection.BOTH
    mSwipeRefreshLayout.setOnRefreshListener(this)

    // Posted rather than run inline, so the refresh indicator and the first load start once the
    // layout is attached. This first load replaces any items instead of appending.
    mSwipeRefreshLayout.post(Runnable {
      mSwipeRefreshLayout.startRefreshing()
      fetchMessages(PAGE_START, mCurrentMessageType, false)
    })
  }

  override fun onRefresh(direction: SwipeRefreshLayoutDirection?) {
    // A pull from the top restarts at the first page and replaces the list. Any other direction,
    // including null, appends the next page.
    if (direction === SwipeRefreshLayoutDirection.TOP) {
      fetchMessages(PAGE_START, mCurrentMessageType, false)
    } else {
      fetchMessages(mNextPageNo, mCurrentMessageType, true)
    }
  }

  private fun fetchMessages(pageNum: Int, status: Int, appendResult: Boolean) {
    val requestUrl = "https://www.lender.example/app/ajax/mystainfo/list"
    NetRequest.create<HttpResult<List<MessageItem>>>(requestUrl, object : TypeReference<HttpResult<List<MessageItem>>>() {})
        .addParameter("pageno", pageNum.toString())
        .addParameter("status", status.toString())
        .build()
        .compose(ParserFunction())
        .map(object : BusinessFunction<HttpResult<List<MessageItem>>, SwipeRefreshLayoutDirection>() {

          override fun onSuccess(httpResult: HttpResult<List<MessageItem>>): SwipeRefreshLayoutDirection {
            var direction: SwipeRefreshLayoutDirection
            // On errorCode 0 the page is stored. An empty page maps to TOP and a non-empty one to
            // BOTH, and that direction is what RefreshObserver receives. On any other code
            // messageItems is untouched and the layout's current supportDirection is passed
            // through.
            if (httpResult.errorCode == 0) {
              val messages = httpResult.data
              resolveMessages(messages, appendResult, pageNum)
              direction = if (messages.isEmpty()) {
                SwipeRefreshLayoutDirection.TOP
              } else {
                SwipeRefreshLayoutDirection.BOTH
              }
            } else {
              toastErrorMessage()
              direction = mSwipeRefreshLayout.supportDirection
            }
            return direction
          }
        })
        .subscribe(RefreshObserver(mObservers, mSwipeRefreshLayout))
  }

  /**
   * With appendResult false the list is cleared first. For example, appending a 10-item page 2 to
   * 20 items gives 30 items and sets mNextPageNo to 3.
   */
  fun resolveMessages(messages: List<MessageItem>, appendResult: Boolean, pageNum: Int) {
    if (!appendResult) {
      messageItems.clear()
    }
    messageItems.addAll(messageItems.size, messages)
    mMessageAdapter.notifyDataSetChanged()
    mNextPageNo = pageNum + 1
    if (!messageItems.isEmpty()) {
      val item = messageItems[0]
      // Preferences need the host activity, which is null while the fragment is detached, for
      // instance if the response arrives after the user leaves.
      if (activity != null) {
        updateMaxReadMsgId(item)
      }
    }
  }

  // Remembers the newest message id seen so far
  private fun updateMaxReadMsgId(item: MessageItem) {
    // With no stored value the default 0 is read, so any larger id gets written. Since only larger
    // ids are stored, the saved value never goes down.
    val maxReadMsgId = PreferenceManager.getDefaultSharedPreferences(activity).getLong("max_unread_message_id", 0)
    if (maxReadMsgId < item.id) {
      PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong("max_unread_message_id", item.id).apply()
    }
  }

  /**
   * Sends the message id with status "1" and acts only after the server answers with errorCode 0.
   */
  fun gotoDetail(item: MessageItem) {
    val requestUrl = "https://www.lender.example/app/ajax/mystainfo/read"
    NetRequest.create<JSONObject>(requestUrl, object : TypeReference<JSONObject>() {})
        .addParameter("id", item.id.toString())
        .addParameter("status", "1")
        .build()
        .compose(ParserFunction())
        .map(object : BusinessFunction<JSONObject, NullObject>() {
          override fun onSuccess(httpResult: JSONObject): NullObject {
            if (httpResult.getIntValue("errorCode") == 0) {
              // Flags MyFragment's "my" page as needing a refresh, so it can reload counts that
              // depend on read state.
              PageReferenceManager.setRefreshByClassNameAndCode(MyFragment::class.java.simpleName,
                  "my", PageReferenceManager.PageInfo.StateRefresh.NEED_TO_REFRESH)
              // Only an unread item (status 0) is flipped and redrawn locally, which clears its
              // unread marker without a reload.
              if (item.status == 0) {
                item.status = 1
                mMessageAdapter.notifyDataSetChanged()
              }
              // A non-empty url opens in a web view. Otherwise the in-app target comes from
              // appSkipUrlConfiguration. If that is null or IntentHelper returns null, the method
              // returns with no navigation.
              if (!TextUtils.isEmpty(item.url)) {
                AppHelper.startWebView(context, "", item.url)
              } else {
                val intent =
                    item.appSkipUrlConfiguration?.let { IntentHelper.getIntent(mActivity, it) } ?: return NullObject.NULL_OBJECT
                intent.putExtra("assessment_detail_id", item.estatePriceId)
                AppHelper.startActivity(mActivity, intent)
              }
            } else {
              toastErrorMessage()
            }
            return NullObject.NULL_OBJECT
          }
        })
        .subscribe(ProgressObserver(mObservers, activity))
  }

  /**
   * Reads messageItems directly, so every change to that list must be followed by
   * notifyDataSetChanged.
   */
  inner class MessageAdapter : BaseAdapter() {

    override fun getCount(): Int {
      return messageItems.size
    }

    override fun getItem(position: Int): Any {
      return messageItems[position]
    }

    override fun getItemId(position: Int): Long {
      // Row position is used as the id, not the message id, so ids shift whenever the list is
      // replaced.
      return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
      var convertView = convertView
      val holder: ViewHolder
      // New rows are inflated once and their child views cached in a ViewHolder stored in the tag.
      // Recycled rows reuse that holder.
      if (convertView == null) {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        convertView = inflater.inflate(R.layout.item_message, mListView, false)
        holder = ViewHolder()
        holder.unreadView = convertView!!.findViewById(R.id.unread_marker)
        holder.contentTextView = convertView.findViewById(R.id.content)
        holder.timeTextView = convertView.findViewById(R.id.time)
        holder.titleTextView = convertView.findViewById(R.id.title)
        holder.detailLayout = convertView.findViewById(R.id.detail_layout)
        convertView.tag = holder
      } else {
        holder = convertView.tag as ViewHolder
      }
      val item = messageItems[position]
      bindItem(holder, item)

      // The listener is set again on every bind, so a recycled row opens the item now shown in it
      // rather than the one it held before.
      holder.detailLayout!!.setOnClickListener {
        gotoDetail(item)
      }
      return convertView!!
    }

    private fun bindItem(holder: ViewHolder, item: MessageItem) {
      if (item.status == 0) {
        holder.unreadView!!.visibility = View.VISIBLE
      } else {
        holder.unreadView!!.visibility = View.GONE
      }
      holder.contentTextView!!.text = item.msgContent?.trim() ?: ""
      // receiveTime is passed to Date(long), which treats it as milliseconds since the epoch.
      holder.timeTextView!!.text = AppHelper.getSdf("yyyy-MM-dd HH:mm:ss").format(Date(item.receiveTime))
      holder.titleTextView!!.text = item.msgTitle?.trim() ?: ""
    }
  }

  private class ViewHolder {
    internal var unreadView: ImageView? = null
    internal var contentTextView: TextView? = null
    internal var timeTextView: TextView? = null
    internal var titleTextView: TextView? = null
    internal var detailLayout: View? = null
  }

  companion object {
    val TAG = MessageFragment::class.simpleName
    /**
     * Number of the first page. A reload from the top always requests this page.
     */
    var PAGE_START = 0

    @JvmStatic
    fun newInstance(code: String): MessageFragment {
      val fragment = MessageFragment()
      val b = Bundle()
      b.putString("code", code)
      fragment.arguments = b
      return fragment
    }
  }

}
