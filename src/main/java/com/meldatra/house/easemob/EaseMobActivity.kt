/*
 * Opens a chat screen. On creation it builds an EaseMobFragment from the launching intent's extras
 * and puts it in the R.id.container view. It then binds the chat manager to toChatUsername.
 */
package com.meldatra.house.easemob

import android.os.Build
import android.os.Bundle

import com.hack.Hack
import com.meldatra.house.R
import com.hyphenate.chat.ChatClient
import com.hyphenate.helpdesk.easeui.ui.BaseChatActivity

class EaseMobActivity:BaseChatActivity(){
    init {
        if (Build.VERSION.SDK_INT < 21) {
            try {
                println(Hack::class.java)
            } catch (e: Throwable) {
            }
        }
    }

    override fun onCreate(args: Bundle?) {
        super.onCreate(args)
        // The fragment gets the intent extras as its arguments.
        chatFragment = EaseMobFragment().apply {
            arguments = intent.extras
        }
        supportFragmentManager.beginTransaction().replace(R.id.container, chatFragment).commit()
        // The commit call above only schedules the transaction, so the fragment may not be
        // attached yet when bindChat runs.
        ChatClient.getInstance().chatManager().bindChat(toChatUsername)
    }
}
