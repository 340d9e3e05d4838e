/*
 * Checks the user's real name, ID number and an SMS code with the server, as the step before
 * HXPhoneAuthenticationStep2Activity. Both buttons go through onClick, which hides the keyboard
 * and validates name and ID locally first. The SMS button then requests a code and starts the
 * button's countdown. The next button sends all three values and, on success, opens step two with
 * request code 30008. A RESULT_OK for that code closes this screen as well. The class is its own
 * text watcher and keeps the next button enabled only while all three fields are non-empty.
 */
package com.meldatra.house.ui.huaxia

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.TypeReference
import com.meldatra.android.sdk.widget.keyboard.KeyboardUtil
import com.meldatra.android.sdk.widget.keyboard.OnKeyboardFocusChangeListener
import com.meldatra.house.R
import com.meldatra.house.net.HttpResult
import com.meldatra.house.net.NetRequest
import com.meldatra.house.net.NullObject
import com.meldatra.house.net.function.BusinessFunction
import com.meldatra.house.net.function.ParserFunction
import com.meldatra.house.net.observer.DialogFragmentObserver
import com.meldatra.house.ui.CommonBaseActivity
import com.meldatra.house.utils.ID5Helper
import com.meldatra.house.utils.ToastBuilder
import com.meldatra.house.utils.UiHelper
import kotlinx.android.synthetic.main.activity_hx_phone_authentication_step1.*
import java.text.ParseException

class HXPhoneAuthenticationStep1Activity : CommonBaseActivity(), TextWatcher, View.OnClickListener {

    companion object {

        val TAG: String = HXPhoneAuthenticationStep1Activity::class.java.simpleName!!
    }

    override fun getTag(): String {
        return TAG
    }

    /**
     * Assigned in initKeyboard during onCreate; onClick and onKeyDown both dereference it, so
     * neither may run before onCreate finishes.
     */
    private lateinit var mKeyboardUtil: KeyboardUtil

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_hx_phone_authentication_step1)

        // One watcher serves all three fields because afterTextChanged re-reads every field,
        // whichever one changed.
        realNameEditText.addTextChangedListener(this)
        cardIdEditText.addTextChangedListener(this)
        authenticationEditText.addTextChangedListener(this)

        smsBtn.setOnClickListener(this)
        nextBtn.setOnClickListener(this)

        initKeyboard()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        title = "确认原存管手机号"
    }

    override fun onClick(v: View) {
        mKeyboardUtil.hideKeyboard()

        val cardId = cardIdEditText.text.toString().trim()
        val realName = realNameEditText.text.toString().trim()

        // On failure checkInputUserInfo has already shown its dialog, so both buttons stop here
        // without any request.
        if (!checkInputUserInfo(realName, cardId)) {
            return
        }

        when (v.id) {
            R.id.smsBtn -> fetchSmsCode(realName, cardId)
            R.id.nextBtn -> {
                val authCode = authenticationEditText.text.toString().trim()
                // The watcher enables the button on untrimmed text. A code of only spaces, for
                // example "  ", enables it but trims to empty here and gets the toast.
                if (TextUtils.isEmpty(authCode)) {
                    ToastBuilder("请输入验证码").show()
                } else {
                    nextStep(realName, cardId, authCode)
                }
            }
        }
    }

    private fun initKeyboard() {
        mKeyboardUtil = KeyboardUtil(this, window, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        authenticationEditText.setEditTextOnFocusChangeListener(
                OnKeyboardFocusChangeListener.getNormalListener(mKeyboardUtil, authenticationEditText.inputEditText))
        realNameEditText.setEditTextOnFocusChangeListener(
                OnKeyboardFocusChangeListener.getNormalListener(mKeyboardUtil, realNameEditText.inputEditText))
        cardIdEditText.setEditTextOnFocusChangeListener(
                OnKeyboardFocusChangeListener.getSpecialListener(mKeyboardUtil, cardIdEditText.inputEditText, 4))
    }

    private fun fetchSmsCode(realName: String, cardId: String) {
        // userRole is read from HXDetailActivity's shared value at call time, so it must already
        // be set by the time this screen is used.
        NetRequest.create("https://www.lender.example/app/ajax/hx/accout/mobile/old/smssend", object : TypeReference<HttpResult<JSONObject>>(){})
                .addParameter("idCard", cardId)
                .addParameter("realname", realName)
                .addParameter("userRole", HXDetailActivity.userRole.toString())
                .build()
                .compose(ParserFunction())
                .map(object : BusinessFunction<HttpResult<JSONObject>, NullObject>() {
                    override fun onSuccess(httpResult: HttpResult<JSONObject>): NullObject {
                        if (0 == httpResult.errorCode) {
                            // The server gives the wait in seconds and startTime takes
                            // milliseconds, so needWaitTime 60 becomes a 60000 ms countdown on the
                            // SMS button.
                            val needWaitTime = httpResult.data.getIntValue("needWaitTime")
                            smsBtn.startTime(needWaitTime * 1000L)
                        } else {
                            // Any non-zero errorCode leaves the button without a countdown and
                            // shows a toast.
                            toastErrorMessage()
                        }
                        return NullObject.NULL_OBJECT
                    }
                })
                .subscribe(DialogFragmentObserver(mObservers, this))
    }

    private fun nextStep(realName: String, cardId: String, authCode: String) {
        NetRequest.create("https://www.lender.example/app/ajax/hx/accout/mobile/old/check", object : TypeReference<HttpResult<JSONObject>>() {
        })
                .addParameter("realname", realName)
                .addParameter("idCard", cardId)
                .addParameter("smsCode", authCode)
                .addParameter("userRole", HXDetailActivity.userRole.toString())
                .build()
                .compose(ParserFunction())
                .map(object : BusinessFunction<HttpResult<JSONObject>, NullObject>() {
                    override fun onSuccess(httpResult: HttpResult<JSONObject>): NullObject {
                        if (0 == httpResult.errorCode) {
                            // Clearing the code fires afterTextChanged, which disables the next
                            // button. A user who comes back from step two without RESULT_OK must
                            // fetch and enter a new code.
                            authenticationEditText.setText("")
                            // The request code 30008 must match the check in onActivityResult for
                            // this screen to close after step two.
                            startActivityForResult(Intent(this@HXPhoneAuthenticationStep1Activity,
                                    HXPhoneAuthenticationStep2Activity::class.java), 30008)
                        } else {
                            toastErrorMessage()
                        }
                        return NullObject.NULL_OBJECT
                    }
                })
                .subscribe(DialogFragmentObserver(mObservers, this))
    }

    /**
     * ID5Helper.validate returns a status string that is empty when the ID passes. The input is
     * accepted only when that status is empty and the name is non-empty; for example, a valid ID
     * with a blank name gives false. Every false result, including a ParseException, shows the
     * same dialog.
     */
    private fun checkInputUserInfo(name: String, id: String): Boolean {
        var result = false
        try {
            val status = ID5Helper.validate(id)
            result = TextUtils.isEmpty(status)
                    && !TextUtils.isEmpty(name)
            if (!result) {
                showLocalCheck()
            }
        } catch (e: ParseException) {
            showLocalCheck()
        }
        return result
    }

    private fun showLocalCheck() {
        UiHelper.showConfirm(this, "信息有误。请检查姓名或身份证号是否输入错误")
    }

    /**
     * Recomputed after every edit from the untrimmed text of all three fields, so clearing any one
     * of them disables the button.
     */
    override fun afterTextChanged(s: Editable?) {
        nextBtn.isEnabled = !TextUtils.isEmpty(realNameEditText.text.toString()) &&
                !TextUtils.isEmpty(cardIdEditText.text.toString()) &&
                !TextUtils.isEmpty(authenticationEditText.text.toString())
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a RESULT_OK from step two closes this screen; a cancel leaves the user here with
        // the code field cleared.
        if (Activity.RESULT_OK == resultCode &&
                30008 == requestCode) {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Detaches the click listeners as the screen is destroyed, so the buttons stop calling
        // back into this activity.
        smsBtn.setOnClickListener(null)
        nextBtn.setOnClickListener(null)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back only hides the custom keyboard when it was showing; otherwise normal back
            // handling runs.
            if (mKeyboardUtil.hideKeyboard()) {
                return true
            }
        }

        return super.onKeyDown(keyCode, event)
    }
}
