/*
 * Shows the consult tab: a fixed list of sample questions plus a consult button and a self-service
 * area. Tapping consult starts a chat login through EaseMobHelper behind a progress dialog when
 * the user is logged in, and opens LoginActivity otherwise. The self-service area and every
 * question row open the same help-centre web page. The login observer and dialog are kept in
 * fields so that onDestroy can tear them down.
 */
package com.meldatra.house.ui.main

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color

import com.meldatra.house.R
import com.meldatra.house.common.AppHelper
import com.meldatra.house.easemob.EaseMobHelper
import com.meldatra.house.entity.user.User
import com.meldatra.house.net.observer.BaseObserver
import com.meldatra.house.ui.TabCommonFragment
import com.meldatra.house.ui.passport.LoginActivity
import com.meldatra.house.utils.ToastBuilder
import com.meldatra.house.widget.recycler.BaseRecyclerAdapter

/**
 * 咨询tab 页
 */
class ConsultFragment : TabCommonFragment() {

    /**
     * Holds the observer returned by the latest login call, so onDestroy can dispose it; each tap
     * replaces it.
     */
    private var mLoginEaseMobObserver: BaseObserver<Any>? = null
    /**
     * Holds the dialog of the latest login attempt, so it is not left showing after the screen is
     * destroyed.
     */
    private var mLoginDialog: ProgressDialog? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_consult, container, false)
        initView(rootView, inflater)
        return rootView
    }

    private fun initView(rootView: View, inflater: LayoutInflater) {
        val recyclerView = rootView.findViewById<RecyclerView>(R.id.recycler_view)

        // The footer is a plain white, full-width view, dimen_9_dip tall, that the adapter shows
        // after the question rows.
        val footView = View(context)
        footView.layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                resources.getDimensionPixelSize(R.dimen.dimen_9_dip))
        footView.setBackgroundColor(Color.WHITE)

        rootView.findViewById<TextView>(R.id.consult_tv).setOnClickListener {
            // After LoginActivity the user must tap consult again; nothing retries the chat login
            // automatically.
            if (User.isLogin()) {
                val dialog = ProgressDialog(context)
                dialog.show()
                mLoginDialog = dialog
                // The callback captures the local dialog, so each attempt dismisses its own dialog
                // even if a later tap has replaced mLoginDialog.
                mLoginEaseMobObserver = EaseMobHelper.login(mObservers, object : EaseMobHelper.SimpleCallback() {
                    override fun onSuccess() {
                        EaseMobHelper.startSessionActivity(context)
                        dialog.dismiss()
                    }

                    override fun onError(code: Int, msg: String?) {
                        // If the fragment is detached, activity is null, so the block never runs
                        // and the dialog stays open.
                        activity?.runOnUiThread {
                            dialog.dismiss()
                            // ERROR_NEED_TOAST shows the message from the callback; any code other
                            // than the two named ones shows a generic busy message.
                            if (code == EaseMobHelper.ERROR_NEED_TOAST) {
                                ToastBuilder(msg).show()
                            } else if (code != EaseMobHelper.ERROR_NOT_NEED_TOAST) { //-2不需要toast
                                ToastBuilder("系统繁忙，请稍后再试").show()
                            }
                        }
                    }
                })
            } else {
                startActivity(Intent(context, LoginActivity::class.java))
            }
        }

        rootView.findViewById<ConstraintLayout>(R.id.self_service_layout).setOnClickListener {
            gotoHelpActivity()
        }
        //假数据
        val consultList = listOf(
                "借款流程是什么？",
                "我可以借多长时间？",
                "能否提前结清？"
        )

        // The three questions are fixed, and a tap on any of them opens the same help page.
        val consultAdapter = ConsultAdapter(consultList)
        consultAdapter.setFooterView(footView)
        recyclerView.adapter = consultAdapter
    }

    fun gotoHelpActivity() {
        AppHelper.startWebView(context, "贷款问答", "https://www.app.example/app/static/#/helpcenter")
    }

    override fun onDestroy() {
        super.onDestroy()
        // The observer is null until a logged-in user taps consult. An already disposed observer
        // is left alone. Its progress dialog goes with the screen.
        mLoginDialog?.dismiss()
        mLoginEaseMobObserver?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
    }

    override fun getLogTag(): String {
        return TAG
    }

    /**
     * The adapter is inner so that its row clicks can call the enclosing fragment's
     * gotoHelpActivity.
     */
    inner class ConsultAdapter(data: List<String>) : BaseRecyclerAdapter<String>(data) {
        override fun getLayoutId(itemType: Int) = R.layout.item_consult
        override fun bindData(holder: BaseRecyclerAdapter.BaseViewHolder, position: Int, itemType: Int) {
            val title = holder.getView(R.id.title_tv) as TextView
            title.text = data[position]
            holder.getView(R.id.item).setOnClickListener {
                gotoHelpActivity()
            }
        }
    }

    companion object {
        /**
         * TAG is the class's simple name, and getLogTag returns it.
         */
        val TAG = ConsultFragment::class.java.simpleName
        @JvmStatic
        fun newInstance(code: String): ConsultFragment {
            val consultFragment = ConsultFragment()
            val bundle = Bundle()
            bundle.putString("code", code)
            consultFragment.arguments = bundle
            return consultFragment
        }
    }

}
