/*
 * Submits the user's real name and ID card number for identity verification. A click on submit
 * runs submit, which validates the trimmed inputs and then calls requestFillUser. requestFillUser
 * sends both values, parses the reply, and on errorCode 0 reports success, notifies BusinessHelper
 * of the status change and closes the screen. The ProgressObserver tracks the request through
 * mObservers.
 */
package com.meldatra.house.ui.passport

import android.os.Bundle
import android.text.TextUtils
import android.widget.Button
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.TypeReference
import com.meldatra.house.R
import com.meldatra.house.net.HttpResult
import com.meldatra.house.net.NetRequest
import com.meldatra.house.net.NullObject
import com.meldatra.house.net.function.BusinessFunction
import com.meldatra.house.net.function.ParserFunction
import com.meldatra.house.net.observer.ProgressObserver
import com.meldatra.house.ui.CommonBaseActivity
import com.meldatra.house.utils.BusinessHelper
import com.meldatra.house.utils.ToastBuilder
import com.meldatra.house.widget.ClearableEditText

/**
 * 用户名实名认证
 *
 */

class FillUserNameActivity : CommonBaseActivity() {
    companion object {
        val TAG = FillUserNameActivity::class.simpleName
    }
    /**
     * Both lateinit views are assigned in onCreate before the click listener exists, so submit
     * always sees them initialized.
     */
    lateinit var mIdCardView: ClearableEditText
    lateinit var mRealNameView: ClearableEditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fill_user_name)

        mIdCardView = findViewById(R.id.id_card)
        mRealNameView = findViewById(R.id.real_name)

        findViewById<Button>(R.id.submit).setOnClickListener {
            submit()
        }
    }

    private fun submit() {
        // Trimming makes whitespace-only input count as empty.
        val idCard = mIdCardView.text.toString().trim()
        val realName = mRealNameView.text.toString().trim()

        // The name is checked first, so with both fields empty only the name prompt appears.
        when {
            TextUtils.isEmpty(realName) -> ToastBuilder("请输入真实姓名").show()
            TextUtils.isEmpty(idCard) -> ToastBuilder("请输入身份证号").show()
            else -> requestFillUser(realName, idCard)
        }
    }

    private fun requestFillUser(realName: String, cardId: String) {
        NetRequest.create("https://portal-c.example/app/ajax/account/secret/id5", object : TypeReference<HttpResult<JSONObject>>() {})
                .addParameter("realName", realName)
                .addParameter("cardId", cardId)
                .build()
                .compose(ParserFunction())
                .map(object : BusinessFunction<HttpResult<JSONObject>, NullObject>() {
                    // Any nonzero errorCode goes to toastErrorMessage and leaves the screen open
                    // for correction.
                    override fun onSuccess(httpResult: HttpResult<JSONObject>): NullObject {
                        when (httpResult.errorCode) {
                            0 -> {
                                ToastBuilder("实名认证成功").show()
                                // The status change is triggered before finish, while this
                                // activity is still alive.
                                BusinessHelper.triggerAfterUserStatusChanged()
                                finish()
                            }
                            else -> toastErrorMessage()
                        }
                        return NullObject.NULL_OBJECT
                    }
                })
                .safeSubscribe(ProgressObserver(mObservers, this))
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // This is applied after the base onPostCreate, so it replaces any title set there.
        title = "实名认证"
    }

    override fun getTag() = TAG
}
