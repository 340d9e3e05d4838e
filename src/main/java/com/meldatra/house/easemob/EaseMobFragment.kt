/*
 * Customizes a helpdesk ChatFragment in two ways. It shortens the input panel's extra menu. Once
 * its activity exists, it calls EaseMobHelper.initWelcomeAtFirst with a callback. That callback's
 * onSuccess refreshes the message list and selects the last item.
 */
package com.meldatra.house.easemob

import android.os.Build
import android.os.Bundle

import com.hack.Hack
import com.hyphenate.helpdesk.easeui.ui.ChatFragment

class EaseMobFragment:ChatFragment(){
    init {
        if (Build.VERSION.SDK_INT < 21) {
            try {
                println(Hack::class.java)
            } catch (e: Throwable) {
            }
        }
    }

    // Only the first two extend menu items are registered
    override fun registerExtendMenuItem() {
        // The range 0..1 is inclusive, so indexes 0 and 1 are used. The item arrays must each hold
        // at least two entries, or the lookup fails with an index error.
        for (i in 0..1){
            inputMenu.registerExtendMenuItem(itemStrings[i],itemdrawables[i],itemIds[i],itemResIds[i],extendMenuItemClickListener)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This runs after super.onActivityCreated, so inputMenu and messageList are used only once
        // the base fragment has set itself up.
        EaseMobHelper.initWelcomeAtFirst(object : EaseMobHelper.SimpleCallback(){
            init {
                if (Build.VERSION.SDK_INT < 21) {
                    try {
                        println(Hack::class.java)
                    } catch (e: Throwable) {
                    }
                }
            }

            // Only success is handled here; any other callbacks keep SimpleCallback's behaviour.
            override fun onSuccess() {
                messageList.refreshSelectLast()
            }
        })
    }
}
