/*
 * Shows a full-screen dialog that lists repayment amounts passed in through newInstance's argument
 * Bundle. newInstance writes each value under a string key, and onViewCreated reads the same keys
 * back and shows each amount through BusinessHelper.formatAmountCent2Yuan. The risk row and its
 * overdue-day label appear only for some risk values. Once the activity is created, initWindow
 * stretches the dialog window and paints its background, and the status bar where supported, with
 * one color resource.
 */
package com.meldatra.house.ui.pay

import android.os.Build
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView

import com.meldatra.house.R
import com.meldatra.house.utils.BusinessHelper
import com.meldatra.house.utils.UiHelper

class RepaymentDetailDialogFragment : DialogFragment() {
    companion object {
        val TAG = RepaymentDetailDialogFragment::class.java.simpleName
        /**
         * onViewCreated reads every value from the arguments set here, so the keys written below
         * must match the keys read there exactly.
         */
        fun newInstance(principal: Long, interests: Long, management: Long, risk: Long, overDay: Int, total: Long): RepaymentDetailDialogFragment {
            val fragment = RepaymentDetailDialogFragment()
            val args = Bundle()
            args.putLong("principal", principal)
            args.putLong("interests", interests)
            args.putLong("management", management)
            args.putLong("risk", risk)
            // overDay alone is stored with putInt and must be read back with getInt, while the
            // other values use Long.
            args.putInt("overDay", overDay)
            args.putLong("total", total)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fee_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bundle.getLong returns 0 for an absent key, so a mismatched key shows a zero amount
        // rather than failing.
        val principal: Long = arguments!!.getLong("principal")
        val interests:Long = arguments!!.getLong("interests")
        val management:Long = arguments!!.getLong("management")
        val risk:Long = arguments!!.getLong("risk")
        val overDay:Int = arguments!!.getInt("overDay")
        val total:Long = arguments!!.getLong("total")

        val principalTextView = view.findViewById<TextView>(R.id.principalTextView)
        principalTextView.text = BusinessHelper.formatAmountCent2Yuan(principal)
        val interestsTextView = view.findViewById<TextView>(R.id.interestsTextView)
        interestsTextView.text = BusinessHelper.formatAmountCent2Yuan(interests)
        val managementTextView = view.findViewById<TextView>(R.id.managementTextView)
        managementTextView.text = BusinessHelper.formatAmountCent2Yuan(management)
        // A risk of -1 means there is no overdue fee to show
        if (risk != -1L) {
            val riskTextView = view.findViewById<TextView>(R.id.riskTextView)
            riskTextView.text = BusinessHelper.formatAmountCent2Yuan(risk)
            val overDayTextView = view.findViewById<TextView>(R.id.overDayTextView)
            // The day count is concatenated between two literal fragments; for example, overDay 3
            // puts "3" between them.
            overDayTextView.text = "逾期" + overDay + "天"
            val riskView = view.findViewById<RelativeLayout>(R.id.riskView)
            riskView.visibility = View.VISIBLE
        } else {
            // GONE rather than INVISIBLE, so the hidden row takes no space in the layout.
            val riskView = view.findViewById<RelativeLayout>(R.id.riskView)
            riskView.visibility = View.GONE
        }
        val totalTextView = view.findViewById<TextView>(R.id.totalTextView)
        totalTextView.text = BusinessHelper.formatAmountCent2Yuan(total)

        val closeTextView = view.findViewById<TextView>(R.id.closeBtn)
        // The close button only dismisses the dialog and passes no result back.
        closeTextView.setOnClickListener(View.OnClickListener {
            dismiss()
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // The dialog exists by this point, so initWindow can reach its window.
        super.onActivityCreated(savedInstanceState)
        initWindow()
    }

    protected fun initWindow() {
        val dialog = dialog
        val window = dialog.window
        // MATCH_PARENT in both directions lets the background color cover the whole screen behind
        // the content.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        window.setBackgroundDrawableResource(getBackgroundColorResId())
        setStatusBarColor(window)
    }

    protected fun setStatusBarColor(window: Window) {
        if (Build.VERSION.SDK_INT >= 21) {
            // setStatusBarColor only takes effect when this flag is set.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.setStatusBarColor(resources.getColor(getBackgroundColorResId()))
        } else if (Build.VERSION.SDK_INT >= 19) {
            // On API 19 and 20 the work goes to UiHelper, and below 19 nothing changes.
            UiHelper.setStatusBarColor(window, 0, false)
        }
    }

    /**
     * The window background and the status bar both use this one color, so they always match.
     */
    protected fun getBackgroundColorResId(): Int {
        return R.color.dialog_alpha_bg
    }
}
