/*
 * Receives broadcasts from the JPush SDK, plus this app's own click action, and turns them into
 * notifications or screen launches. A custom message is parsed from JSON into a NotificationEntity
 * and posted as a notification, but only if the user's "msg_push" setting is on and any login
 * requirement is met. An opened SDK notification is parsed the same way, and resolvePushMessage
 * fills in its target class, tab or url by type. Then startActivity resolves an Intent through
 * IntentHelper and puts the main screen beneath it. Every other action is only logged, and only
 * when isDebug is set.
 */
package com.meldatra.house.receiver

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Log
import android.widget.Toast

import com.alibaba.fastjson.JSON
import com.meldatra.house.common.AppHelper
import com.meldatra.house.entity.NotificationEntity
import com.meldatra.house.entity.user.User
import com.meldatra.house.ui.assessment.MyAssessmentActivity
import com.meldatra.house.ui.main.MainActivity
import com.meldatra.house.ui.message.MessageCenterActivity
import com.meldatra.house.ui.pay.RepaymentListActivity
import com.meldatra.house.utils.IntentHelper
import com.meldatra.house.utils.Logger

import java.io.Serializable

/**
 * 自定义接收器
 */
class JPushReceiver : BroadcastReceiver() {

    /**
     * Gates every log line and debug toast in this class. While it is false, parse and launch
     * failures are dropped without notice, except the toasts in startActivity.
     */
    private var isDebug = false
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast with no extras is ignored whatever its action, because every branch below is
        // inside the null check.
        var bundle: Bundle? = intent.extras
        if (isDebug)
            Log.d(TAG, "[MyReceiver] onReceive - " + intent.action + ", extras: " + printBundle(bundle))

        if (null != bundle) {
            if ("cn.jpush.android.intent.REGISTRATION" == intent.action) {
                val regId = bundle.getString("cn.jpush.android.REGISTRATION_ID")
                if (isDebug)
                    Log.d(TAG, "[MyReceiver] ACTION_REGISTRATION_ID: " + regId!!)

            } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED" == intent.action) {
                val message = bundle.getString("cn.jpush.android.MESSAGE")
                // A null or empty message returns here, before the preference check and before
                // parsing.
                if (TextUtils.isEmpty(message)) {
                    if (isDebug)
                        Log.d(TAG, "no push message!")
                    return
                }

                // 检查用户设置的Push开关
                val msgPushEnable = isMsgPushEnable(context)
                // The preference defaults to enabled, so a user who never touched the setting
                // still gets notifications.
                if (!msgPushEnable)
                    return

                // Any exception from parsing or from posting the notification is caught here, so a
                // malformed payload posts nothing.
                try {
                    val entity = JSON.parseObject(message, NotificationEntity::class.java)
                    // When needToLogin is 1, the notification is posted only if User.isLogin() is
                    // true. Any other value posts it unconditionally.
                    if (entity.needToLogin == 1) {
                        if (User.isLogin())
                            NotificationEntity.sendNotification(context, entity)
                    } else {
                        NotificationEntity.sendNotification(context, entity)
                    }
                } catch (e: Exception) {
                    if (isDebug) {
                        Toast.makeText(context, "Push消息解析错误", Toast.LENGTH_LONG).show()
                        Log.w(TAG, e)
                    }
                }
            } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED" == intent.action) {
                val notifactionId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID")

                if (isDebug)
                    Log.d(TAG, "[MyReceiver] ACTION_NOTIFICATION_RECEIVED ID: $notifactionId")

            } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED" == intent.action) {
                //打开自定义的Activity
                var extras: String? = null
                extras = bundle.getString("cn.jpush.android.EXTRA")
                // Only RuntimeException is caught here. fastjson reports parse failures as runtime
                // exceptions, so a bad payload only cancels the launch.
                try {
                    val sendData = JSON.parseObject(extras, NotificationEntity::class.java)
                    // resolvePushMessage returns true on every path shown, so the launch always
                    // follows a successful parse.
                    if (resolvePushMessage(sendData))
                        startActivity(context, sendData)
                } catch (e: RuntimeException) {
                    if (isDebug) {
                        Toast.makeText(context, "Push消息解析错误", Toast.LENGTH_LONG).show()
                        Log.w(TAG, e)
                    }
                }


            } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK" == intent.action) {
                if (isDebug)
                    Log.d(TAG, "[MyReceiver] ACTION_RICHPUSH_CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA")!!)
            } else if (ACTION_ON_CLICK == intent.action) {

                // The entity travels as the Parcelable extra "ne". If the launch below throws
                // NullPointerException, the catch rebuilds the entity from the individual extras
                // and tries once more.
                var entity = intent.getParcelableExtra<NotificationEntity>("ne")
                try {
                    this.startActivity(context, entity)
                } catch (e: ActivityNotFoundException) {
                    if (isDebug) {
                        Toast.makeText(context, "页面指向错误", Toast.LENGTH_SHORT).show()
                        Log.w(TAG, e)
                    }
                } catch (e: NullPointerException) {

                    if (isDebug)
                        Logger.e(e)

                    // 没有携带通知实体时,从单独的 extra 重新组装
                    entity = NotificationEntity()
                    entity.url = intent.getStringExtra("url")
                    entity.param = intent.getSerializableExtra("url_param") as HashMap<String, String>?
                    entity.tabCode = intent.getStringExtra("tabCode")
                    entity.tabSubCode = intent.getStringExtra("tabSubCode")
                    entity.tabSubSubCode = intent.getStringExtra("tabSubSubCode")
                    // A missing "show_dialog" extra counts as 1, so the dialog is shown.
                    entity.showDialog = intent.getIntExtra("show_dialog", 1)
                    entity.message = intent.getStringExtra("msg")
                    entity.title = intent.getStringExtra("title")
                    try {
                        this.startActivity(context, entity)
                    } catch (e: ActivityNotFoundException) {
                        if (isDebug) {
                            Toast.makeText(context, "页面指向错误", Toast.LENGTH_SHORT).show()
                            Log.w(TAG, e)
                        }
                    } catch (e: RuntimeException) {
                        if (isDebug)
                            Log.w(TAG, e)
                    }

                }

            } else {
                if (isDebug)
                    Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.action!!)
            }
        }
    }

    /**
     * 点击Notification时触发,跳转到指定页面
     *
     * @param c
     * @param ne
     */
    fun startActivity(c: Context, ne: NotificationEntity) {
        // toIntentEntity converts the entity into the form IntentHelper understands. A null Intent
        // means no target could be resolved, so the user gets a toast and nothing is started.
        val entity = NotificationEntity.toIntentEntity(ne)
        val intent = IntentHelper.getIntent(c, entity)

        if (intent == null) {
            Toast.makeText(c, "页面获取失败!", Toast.LENGTH_SHORT).show()
            return
        }
        // The extra keys written here are the same ones the ACTION_ON_CLICK fallback reads back
        // ("url_param", "show_dialog", "msg").
        intent.putExtra("url_param", ne.param as Serializable?)

        intent.putExtra("push_notification", true)
        intent.putExtra("from_push", true)
        // The int flag becomes a boolean. Only the value 1 shows the dialog; 0 or 2 both give
        // false.
        intent.putExtra("show_dialog", ne.showDialog == 1)
        intent.putExtra("msg", ne.message)
        // FLAG_ACTIVITY_NEW_TASK is required because the context here belongs to a receiver, not
        // an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)


        try {
            // 如果直接打开的主页面,就不现实主页面了
            if (MainActivity::class.java.name == entity.className) {
                c.startActivity(intent)
            } else {
                // 先放入主页面,返回时回到主页面
                val intents = arrayOfNulls<Intent>(2)
                // For example, type "4" launches the main screen and then RepaymentListActivity,
                // so Back from the repayment list lands on the main screen. Types "2" and "5"
                // target MainActivity and take the single-launch branch above.
                intents[0] = AppHelper.makeMainIntent(c)
                intents[0]!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intents[1] = intent
                c.startActivities(intents)
            }
        } catch (e: ActivityNotFoundException) {
            // This toast appears even when isDebug is false, unlike the parse-error toasts in
            // onReceive.
            Toast.makeText(c, "路径错误,跳转失败!", Toast.LENGTH_SHORT).show()
            if (isDebug)
                Log.d(TAG, "entity: $entity", e)
        }

    }

    /**
     * 是否接收消息通知
     *
     * @param context
     * @return
     */
    private fun isMsgPushEnable(context: Context): Boolean {
        // The "msg_push" key in the default shared preferences. It reads true when the key has
        // never been written.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("msg_push", true)
    }

    // 打印所有的 intent extra 数据
    private fun printBundle(bundle: Bundle?): String {
        // Called only from the debug log in onReceive, so it costs nothing while isDebug is false.
        if (null == bundle) {
            return "bundle = null"
        }

        val sb = StringBuilder()
        for (key in bundle.keySet()) {
            sb.append("\nkey:").append(key).append(", value:").append(bundle.get(key))
        }
        return sb.toString()
    }

    /**
     * 解析指定页面的自定义推送消息
     *
     * @param push
     * @return
     */
    private fun resolvePushMessage(push: NotificationEntity): Boolean {
        // Mutates the entity in place, setting className, tabCode, url or title, before
        // startActivity reads them. Types "1" and "3" clear className, so the target comes from
        // the url: type "3" sets a fixed url and title, while type "1" keeps whatever url the
        // payload carried.
        val type = push.type
        if (type != null) {
            when (type) {
            // 跳转到首页
                "2" -> {
                    push.className = MainActivity::class.java.name
                    push.tabCode = "home"
                    return true
                }
            // 我的借款h5
                "3" -> {
                    push.className = null
                    push.url = "https://www.loanapp.example/app/static/#/loanlist"
                    push.title = "我的借款"
                    return true
                }
            // 我的还款
                "4" -> {
                    push.className = RepaymentListActivity::class.java.name
                    return true
                }
            // 跳转到消息中心页面
                "6" -> {
                    push.className = MessageCenterActivity::class.java.name
                    push.tabCode = "message"
                    return true
                }
                "7" -> {
                    push?.apply{
                        className= MyAssessmentActivity::class.java.name
                        return true
                    }
                }
                "1" -> {
                    push.className = null
                    return true
                }
            // 跳转我的页面
                "5" -> {
                    push.className = MainActivity::class.java.name
                    push.tabCode = "my"
                    return true
                }
                else -> {
                }
            }
        }
        // A null type, or one not listed above, falls through to MainActivity with the tabCode
        // left as sent.
        push.className = MainActivity::class.java.name
        return true
    }

    companion object {

        private val TAG = JPushReceiver::class.java.simpleName

        /**
         * Broadcasts with this action must carry either the "ne" entity or the separate extras
         * read in the fallback branch of onReceive.
         */
        const val ACTION_ON_CLICK = "com.meldatra.house.jpush.onClick"
    }
}
