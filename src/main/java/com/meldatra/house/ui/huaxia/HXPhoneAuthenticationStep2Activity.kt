/*
 * Collects a new phone number and an SMS code, then hands off to a web page that completes the
 * change of the HX mobile number. Both buttons first validate the number with checkMobile. The SMS
 * button requests a code and starts the countdown, and the next button posts the number with the
 * code and opens the returned url. When that web screen returns RESULT_OK under request code
 * 30008, the activity triggers a refresh, reports RESULT_OK to its caller and closes, while
 * afterTextChanged keeps the next button's enabled state in step with both fields.
 */
package com.meldatra.house.ui.huaxia

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.Button

import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.TypeReference
import com.meldatra.house.R
import com.meldatra.house.common.AppHelper
import com.meldatra.house.net.HttpResult
import com.meldatra.house.net.NetRequest
import com.meldatra.house.net.NullObject
import com.meldatra.house.net.function.BusinessFunction
import com.meldatra.house.net.function.ParserFunction
import com.meldatra.house.net.observer.DialogFragmentObserver
import com.meldatra.house.ui.CommonBaseActivity
import com.meldatra.house.utils.BusinessHelper
import com.meldatra.house.utils.ToastBuilder
import com.meldatra.house.utils.UiHelper
import com.meldatra.house.widget.ClearableEditText
import com.meldatra.house.widget.CountDownTextView

import java.util.regex.Pattern

class HXPhoneAuthenticationStep2Activity : CommonBaseActivity(), TextWatcher, View.OnClickListener {

    override fun getTag(): String {
        return HXPhoneAuthenticationStep2Activity.TAG
    }

    companion object {
        val TAG = HXPhoneAuthenticationStep2Activity::class.java.simpleName!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hx_phone_authentication_step2)
        findViewById<ClearableEditText>(R.id.mobileEditText).addTextChangedListener(this)
        findViewById<ClearableEditText>(R.id.authenticationEditText).addTextChangedListener(this)
        // Both buttons share onClick, which tells them apart by view id after the common number
        // check.
        findViewById<CountDownTextView>(R.id.smsBtn).setOnClickListener(this)
        findViewById<Button>(R.id.nextBtn).setOnClickListener(this)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        title = "输入新存管手机号"
    }

    /**
     * The number is validated before the view id is checked, so even the SMS button does nothing
     * when it is bad; for example "1380000111" (ten digits) stops here with a dialog, and no
     * request is sent.
     */
    override fun onClick(v: View) {
        val mobileTextView = findViewById<ClearableEditText>(R.id.mobileEditText)
        val mobile = mobileTextView.text.toString().trim()
        if (!checkMobile(mobile)) {
            return
        }
        when (v.id) {
            R.id.smsBtn -> {
                fetchSmsCode(mobile)
            }
            R.id.nextBtn -> {
                val authCodeTextView = findViewById<ClearableEditText>(R.id.authenticationEditText)
                val authCode = authCodeTextView.text.toString().trim()
                // The code only has to be non-blank after trimming; its length and content are
                // left to the server to judge.
                if (TextUtils.isEmpty(authCode)) {
                    ToastBuilder("请输入验证码").show()
                    return
                }
                changeHXMobile(mobile, authCode)
            }
        }
    }

    private fun fetchSmsCode(mobile: String) {
        // Sends the number and user role. On errorCode 0 the countdown starts from the server's
        // needWaitTime multiplied by 1000, so 60 becomes 60000, and fastjson's getIntValue yields
        // 0 when the key is absent. Any other code shows the server's error through
        // toastErrorMessage.
        NetRequest.create<JSONObject>("https://www.lending-app.example/app/ajax/hx/accout/mobile/new/smssend", object : TypeReference<HttpResult<JSONObject>>() {}).addParameter("mobile", mobile).addParameter("userRole", HXDetailActivity.userRole.toString()).build().compose(ParserFunction()).map(object : BusinessFunction<HttpResult<JSONObject>, NullObject>() {
            override fun onSuccess(httpResult: HttpResult<JSONObject>): NullObject {
                if (httpResult.errorCode == 0) {
                    val needWaitTime = httpResult.data.getIntValue("needWaitTime")
                    findViewById<CountDownTextView>(R.id.smsBtn).startTime(needWaitTime * 1000L)
                } else {
                    super.toastErrorMessage()
                }
                return NullObject.NULL_OBJECT
            }

        }).subscribe(DialogFragmentObserver(mObservers, this))
    }

    private fun changeHXMobile(newMobile: String, authCode: String) {
        // Posts the new number, the code, a fixed backUrlAddress and the user role. A zero
        // errorCode with a non-empty url opens that url with request code 30008, which
        // onActivityResult matches. A zero code without a url shows the desc text instead, and a
        // non-zero code goes to toastErrorMessage.
        NetRequest.create<JSONObject>("https://www.lending-app.example/app/ajax/hx/accout/mobile/change", object : TypeReference<HttpResult<JSONObject>>() {}).addParameter("mobile", newMobile).addParameter("smsCode", authCode).addParameter("backUrlAddress", "cmd=changePhoneNumber").addParameter("userRole", HXDetailActivity.userRole.toString()).build().compose(ParserFunction()).map(object : BusinessFunction<HttpResult<JSONObject>, NullObject>() {
            override fun onSuccess(httpResult: HttpResult<JSONObject>): NullObject {
                if (httpResult.errorCode == 0) {
                    val url = httpResult.data.getString("url")
                    if (!TextUtils.isEmpty(url)) {
                        // Clearing the code reruns afterTextChanged and disables next, so coming
                        // back to this screen needs a fresh code before another attempt.
                        findViewById<ClearableEditText>(R.id.authenticationEditText).setText("")

                        AppHelper.startHXWebView(this@HXPhoneAuthenticationStep2Activity, url, 30008)
                    } else {
                        ToastBuilder(httpResult.data.getString("desc")).show()
                    }
                } else {
                    super.toastErrorMessage()
                }
                return NullObject.NULL_OBJECT
            }

        }).subscribe(DialogFragmentObserver(mObservers, this))
    }

    /**
     * Runs two checks in turn: exactly eleven digits, then a leading 1. "13800001111" passes both,
     * "1380000111" fails the first and "23800001111" fails the second, and both failures show the
     * same confirm dialog, while an empty value shows a toast instead.
     */
    private fun checkMobile(phoneNumber: String): Boolean {
        if (TextUtils.isEmpty(phoneNumber)) {
            ToastBuilder("请输入手机号").show()
            return false
        }

        val patternLength11 = "\\d{11}"
        var isLength11 = Pattern.matches(patternLength11, phoneNumber)
        if (!isLength11) {
            //提示错误
            UiHelper.showConfirm(this, "请输入正确的手机号")
            return false
        }

        val pattern = "^1\\d{10}$"
        val isRuler = Pattern.matches(pattern, phoneNumber)
        if (!isRuler) {
            UiHelper.showConfirm(this, "请输入正确的手机号")
            return false
        }
        return true
    }

    override fun afterTextChanged(s: Editable?) {
        val nextBtn = findViewById<Button>(R.id.nextBtn)
        val mobileTextView = findViewById<ClearableEditText>(R.id.mobileEditText)
        // Next is enabled only when the mobile field is non-empty and the code field is
        // non-empty. Both watched fields run this same check.
        nextBtn.isEnabled = if (!TextUtils.isEmpty(mobileTextView.text.toString())) !TextUtils.isEmpty(findViewById<ClearableEditText>(R.id.authenticationEditText).text.toString()) else false
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    /**
     * Only the result of the web page started with 30008 is handled; a cancel or any other request
     * code leaves this screen open so the user can try again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 30008) {
            //更新华夏存管修改手机号
            BusinessHelper.triggerAfterHXDetailChanged()
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<CountDownTextView>(R.id.smsBtn).setOnClickListener(null)
        findViewById<Button>(R.id.nextBtn).setOnClickListener(null)
    }
}
