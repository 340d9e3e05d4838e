/*
 * Collects an ID card number, checks it locally with ID5Helper, and asks the server for a reset
 * page URL that it then opens in a web view. Editing the field enables the next button whenever
 * the text is non-empty. Tapping the button hides the custom keyboard, validates the trimmed
 * number and, only if it passes, sends the request. The response passes through ParserFunction and
 * then the BusinessFunction step, with a DialogFragmentObserver registered in mObservers. The web
 * view is started with request code 30010, and a RESULT_OK for that code closes this screen.
 */
package com.meldatra.house.ui.huaxia

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.TypeReference
import com.meldatra.android.sdk.widget.keyboard.KeyboardUtil
import com.meldatra.android.sdk.widget.keyboard.OnKeyboardFocusChangeListener
import com.meldatra.house.R
import com.meldatra.house.common.AppHelper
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
import com.meldatra.house.widget.ClearableEditText
import java.text.ParseException

class HxResetPayPasswordActivity : CommonBaseActivity(), TextWatcher{

    /**
     * Assigned at the end of onCreate; the click handler and onKeyDown both call it, so it must be
     * set before any user input can arrive.
     */
    private lateinit var mKeyboardUtil: KeyboardUtil

    companion object {
        val TAG: String = HxResetPayPasswordActivity::class.java.simpleName!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hx_reset_pay_password)

        val cardIdEditText: ClearableEditText = findViewById(R.id.cardIdEditText)
        // The activity itself is the watcher, so afterTextChanged runs after every edit and keeps
        // nextBtn's enabled state in step with the field.
        cardIdEditText.addTextChangedListener(this)

        val nextBtn: Button = findViewById(R.id.nextBtn)
        nextBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mKeyboardUtil.hideKeyboard()
                val cardIdEditText: ClearableEditText = findViewById(R.id.cardIdEditText)
                // Trimming here means surrounding spaces never reach the validator, although the
                // button's enabled check uses the untrimmed text.
                val cardId = cardIdEditText.text.toString().trim()
                if (checkInputUserInfo(cardId)) {
                    resetHXPayPassword(cardId)
                }
            }

        })

        mKeyboardUtil = KeyboardUtil(this, window, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        val editText: ClearableEditText = findViewById(R.id.cardIdEditText)
        // Binds focus on the inner input field to the custom keyboard, so focusing the field shows
        // that keyboard.
        val focusChangeListener = OnKeyboardFocusChangeListener.getSpecialListener(mKeyboardUtil,
                editText.inputEditText, 4)
        editText.setEditTextOnFocusChangeListener(focusChangeListener)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        title = "重置存管交易密码"
    }

    /**
     * Sends userRole, read from HXDetailActivity, along with a fixed backUrlAddress and the ID
     * number. The result is mapped to NullObject because only the side effects in onSuccess
     * matter.
     */
    private fun resetHXPayPassword(cardId: String) {
        NetRequest.create("https://www.lender.example/app/ajax/hx/accout/reset/pwd",
                object : TypeReference<HttpResult<JSONObject>>() {})
                .addParameter("userRole", HXDetailActivity.userRole.toString())
                .addParameter("backUrlAddress", "cmd=resetPassword")
                .addParameter("idCard", cardId)
                .build()
                .compose(ParserFunction())
                .map(object : BusinessFunction<HttpResult<JSONObject>, NullObject>() {
                    override fun onSuccess(httpResult: HttpResult<JSONObject>): NullObject {
                        // Three outcomes: errorCode 0 with a non-empty url opens the web view,
                        // errorCode 0 with an empty url toasts the server's desc field, and any
                        // other errorCode falls back to toastErrorMessage.
                        if (httpResult.errorCode == 0) {
                            val data = httpResult.data
                            val url = data.getString("url")
                            if (!TextUtils.isEmpty(url)) {
                                // 30010 is the request code that onActivityResult matches before
                                // finishing this activity.
                                AppHelper.startHXWebView(this@HxResetPayPasswordActivity, url, 30010)
                            } else {
                                ToastBuilder(data.getString("desc")).show()
                            }
                        } else {
                            toastErrorMessage()
                        }
                        return NullObject.NULL_OBJECT
                    }
                })
                .subscribe(DialogFragmentObserver(mObservers, this))
    }

    /**
     * Returns true only when validate returns an empty message. A non-empty message or a
     * ParseException both show the same prompt and return false.
     */
    private fun checkInputUserInfo(cardId : String): Boolean {
        var success = false
        try {
            val errorMsg = ID5Helper.validate(cardId)
            if (!TextUtils.isEmpty(errorMsg)) {
                showLocalCheck()
            } else {
                success = true
            }
        } catch (e : ParseException) {
            showLocalCheck()
        }
        return success
    }

    private fun showLocalCheck() {
        UiHelper.showConfirm(this, "请输入18位有效的身份证号")
    }

    /**
     * A field holding only spaces still enables the button; the trimmed empty string is then
     * rejected by checkInputUserInfo.
     */
    override fun afterTextChanged(s: Editable?) {
        val nextBtn: Button = findViewById(R.id.nextBtn)
        val cardIdEditText: ClearableEditText = findViewById(R.id.cardIdEditText)
        nextBtn.isEnabled = !TextUtils.isEmpty(cardIdEditText.text.toString())
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // ignore
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // ignore
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code, or a cancelled result, leaves the screen open so the user can
        // retry.
        if (resultCode == RESULT_OK) {
            when(requestCode) {
                30010 -> {
                    finish()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        val nextBtn: Button = findViewById(R.id.nextBtn)
        nextBtn.setOnClickListener(null)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // When hideKeyboard returns true the event is consumed, so the first back press only
        // closes the keyboard and a second one leaves the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && mKeyboardUtil.hideKeyboard()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    override fun getTag(): String {
        return TAG
    }
}
