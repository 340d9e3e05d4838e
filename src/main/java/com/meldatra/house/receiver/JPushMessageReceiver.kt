/*
 * Binds a JPush alias for this device and handles the SDK's asynchronous reply. setAlias resets
 * the retry count, stores the alias and sends one bind request; onAliasOperatorResult passes the
 * reply back, which retries, rebinds, or records success in default SharedPreferences and applies
 * the saved "msg_push" choice. All state lives in the companion, shared across calls.
 */
package com.meldatra.house.receiver

import android.content.Context
import android.preference.PreferenceManager

import cn.jpush.android.api.JPushInterface
import cn.jpush.android.api.JPushMessage

import com.meldatra.house.utils.JPushHelper

class JPushMessageReceiver : cn.jpush.android.service.JPushMessageReceiver() {

    companion object {
        private var sAlias: String? = null
        private var sBindTimes: Int = 0
        /**
         * Gate so only one bind request is outstanding; each result reopens it.
         */
        private var sOnResultBack = true
        private const val JPUSH_BIND_ALIAS = 1

        private fun resetBindTime() {
            sBindTimes = 0
        }

        fun setAlias(context: Context, alias: String) {
            resetBindTime()
            sAlias = alias
            bindAlias(context)
        }

        private fun bindAlias(context: Context?) {
            if (sOnResultBack) {
                sOnResultBack = false
                JPushInterface.setAlias(context!!, JPUSH_BIND_ALIAS, sAlias)
            }
        }

        private fun processBindJpushResult(context: Context?, jPushMessage: JPushMessage) {
            sOnResultBack = true
            // Counts results before the check, so a first and second failure retry but a third
            // (count 3) stops.
            sBindTimes++
            if (jPushMessage.errorCode != 0) {
                // retry binding at most a few times on failure
                if (sBindTimes < 3) {
                    bindAlias(context)
                }
            } else {
                // A reply carrying a different alias triggers a rebind with the stored one, with
                // no count limit.
                if (jPushMessage.alias == null || jPushMessage.alias == sAlias) {
                    val sp = PreferenceManager.getDefaultSharedPreferences(context)
                    sp.edit()
                            .putBoolean("user_bind_jpush", true)
                            .apply()
                    val msgPush = sp.getBoolean("msg_push", true)
                    JPushHelper.enableJPush(context!!, msgPush)
                } else {
                    bindAlias(context)
                }
            }
        }
    }

    override fun onAliasOperatorResult(context: Context?, jPushMessage: JPushMessage?) {
        processBindJpushResult(context, jPushMessage!!)
    }
}
