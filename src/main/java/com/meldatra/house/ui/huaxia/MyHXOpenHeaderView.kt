/*
 * A header view that shows three balance figures and a cash button, which starts HXCashActivity.
 * The view inflates its layout and wires the button in the constructor. Callers then push amounts
 * through showBalanceInfo, which formats each value with BusinessHelper.formatAmountCent2Yuan. The
 * same call enables the button only when the available balance is positive.
 */
package com.meldatra.house.ui.huaxia

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.meldatra.house.R
import com.meldatra.house.utils.BusinessHelper
import com.meldatra.house.widget.CircleRectButton

class MyHXOpenHeaderView : FrameLayout {

    /**
     * Delegates with null attrs, so code-created and XML-inflated instances both inflate the
     * layout and wire the button.
     */
    public constructor(context: Context) : this(context, null)

    public constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        View.inflate(context, R.layout.layout_my_hx_open_header, this)
        val cashBtn : CircleRectButton = findViewById(R.id.cashBtn)
        cashBtn.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                context.startActivity(Intent(context, HXCashActivity::class.java))
            }
        })
    }

    fun showBalanceInfo(balanceBorrower: Long, blockedBalanceBorrower: Long, currentBalanceBorrower: Long) {
        val totalAmt : TextView = findViewById(R.id.totalAmtTextView)
        totalAmt.text = BusinessHelper.formatAmountCent2Yuan(balanceBorrower)
        val freezeAmt : TextView = findViewById(R.id.freezeAmtTextView)
        freezeAmt.text = BusinessHelper.formatAmountCent2Yuan(blockedBalanceBorrower)
        val availableAmt : TextView = findViewById(R.id.availableAmtTextView)
        availableAmt.text = BusinessHelper.formatAmountCent2Yuan(currentBalanceBorrower)
        val cashBtn : CircleRectButton = findViewById(R.id.cashBtn)
        // An available balance of 0 or below disables cashing; 1 or more enables it. The total and
        // frozen amounts have no effect on this.
        cashBtn.isEnabled = currentBalanceBorrower > 0
    }
}
