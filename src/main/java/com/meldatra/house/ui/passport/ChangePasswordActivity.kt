/*
 * Changes the signed-in user's password, using one of two server flows picked by the user's type.
 * A click on save runs check, then save, which routes to saveB or saveC. Both flows first obtain a
 * key object from PasswordEncrypt.query, encrypt the typed passwords with it, and send the
 * ciphertexts. Both end in a BusinessFunction that shows the outcome and may close the screen.
 * Each chain is subscribed through a ProgressObserver registered in mObservers.
 */
package com.meldatra.house.ui.passport

import android.os.Bundle
import android.support.v4.util.ArrayMap
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.TypeReference
import com.meldatra.house.R
import com.meldatra.house.entity.user.User
import com.meldatra.house.net.HttpResult
import com.meldatra.house.net.NetRequest
import com.meldatra.house.net.NetResponse
import com.meldatra.house.net.NullObject
import com.meldatra.house.net.function.BusinessFunction
import com.meldatra.house.net.function.ParserFunction
import com.meldatra.house.net.observer.ProgressObserver
import com.meldatra.house.ui.CommonBaseActivity
import com.meldatra.house.utils.GeneralInfoHelper
import com.meldatra.house.utils.PasswordValidator
import com.meldatra.house.utils.ToastBuilder
import com.meldatra.house.utils.UiHelper
import com.meldatra.house.widget.ClearableEditText
import io.reactivex.Observable

class ChangePasswordActivity : CommonBaseActivity() {
    companion object {
        /**
         * Holds the simple class name and is returned by getTag at the end of the class.
         */
        val TAG: String? = ChangePasswordActivity::class.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_change_password)

            val user = User.getInstance()
            val tv_account = findViewById<TextView>(R.id.account)
            // The account label shows the name from the User singleton, so that instance must
            // already hold the signed-in user.
            tv_account.text = "当前帐户：" + user.name

            findViewById<Button>(R.id.save).setOnClickListener( object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Nothing is sent unless both input checks pass.
                    if(check()) {
                        save()
                    }
                }
            })
    }

    private fun save() {
        val user = User.getInstance()
        // A C user goes through saveC and its pubsign/update endpoints; every other user goes
        // through saveB.
        when(user.isCUser) {
            true -> saveC()
            else -> saveB()
        }
    }
    private fun check(): Boolean {
        // 检查旧密码是否为空
        var oldInput: String = findViewById<ClearableEditText>(R.id.oldPassword).text.toString()
        var newInput: String = findViewById<ClearableEditText>(R.id.newPassword).text.toString()
        // An empty old password shows a confirm dialog and returns false. Otherwise the result
        // comes only from PasswordValidator on the new password, and the old password is not
        // checked further here.
        return when {
            TextUtils.isEmpty(oldInput) -> {
                UiHelper.showConfirm(this, "请输入旧密码")
                false
            }else -> PasswordValidator.checkPassword(this, newInput)
        }
    }
    // B密码保存
    private fun saveB() {
        // A key is fetched on every save. The inputs are read inside flatMap, so they are the
        // field contents when the key arrives, not at the moment of the click.
        PasswordEncrypt.query("https://portal-b.example/cauth/ajax/common/pubKey").flatMap {
            val oldInput: String = findViewById<ClearableEditText>(R.id.oldPassword).text.toString()
            val oldPwdEncrypt = it.encrypt(oldInput)

            val newInput: String = findViewById<ClearableEditText>(R.id.newPassword).text.toString()
            val newPwdEncrypt = it.encrypt(newInput)

            // A null encrypted value means encryption did not happen. No request is sent then, and
            // the empty Observable ends the chain after the toast.
            if(oldPwdEncrypt == null || newPwdEncrypt == null) {
                ToastBuilder("加载错误，请重试").show()
                Observable.empty<NetResponse<HttpResult<JSONObject>>>()
            } else NetRequest.create("https://portal-b.example/cauth/ajax/changePwd/VerifyAndUpdate", object : TypeReference<HttpResult<JSONObject>>() {})
                    .addParameter("newPass", newPwdEncrypt)
                    .addParameter("oldPass", oldPwdEncrypt)
                    .build()
                    .compose(ParserFunction())
        }.map(object : BusinessFunction<HttpResult<JSONObject>, NullObject>() {
            // Runs on the parsed response. Only errorCode 0 counts as success, with a centered
            // toast before the screen closes.
            override fun onSuccess(httpResult: HttpResult<JSONObject>): NullObject {
                val errorCode = httpResult.errorCode
                when(errorCode) {
                    0 -> {
                        var toast = Toast.makeText(this@ChangePasswordActivity, R.string.modify_password_successful, Toast.LENGTH_SHORT)
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                        finish()
                    }
                    else -> toastErrorMessage()
                }
                // The chain carries no data, so the placeholder NullObject is returned on both
                // branches.
                return NullObject.NULL_OBJECT
            }
        }).safeSubscribe(ProgressObserver(mObservers, this))
    }
    //非B密码保存
    private fun saveC() {
        PasswordEncrypt.query("https://portal-c.example/app/ajax/passport/pubsign").flatMap {
            val oldInput: String = findViewById<ClearableEditText>(R.id.oldPassword).text.toString()
            val newInput: String = findViewById<ClearableEditText>(R.id.newPassword).text.toString()
            // Only the new password's ciphertext is checked for null before the request is built.
            val encryptNewInput = it.encrypt(newInput)

            // A null ciphertext of the new password stops the request with an empty Observable.
            if (encryptNewInput == null) {
                ToastBuilder("加载错误，请重试").show()
                Observable.empty<NullObject>()
            } else {
                changeCPassword(it.encrypt(oldInput), encryptNewInput)
            }
        }.safeSubscribe(ProgressObserver(mObservers, this))
    }

    /**
     * Builds the C update request and maps its reply. The result is returned unsubscribed, so
     * saveC's subscription drives it.
     */
    private fun changeCPassword(encryptedOldPassword :String, encryptedNewPassword : String) : Observable<NullObject> {
        val params = ArrayMap<String, String>()
        params["oldpassword"] = encryptedOldPassword
        params["newpassword"] = encryptedNewPassword
        // The confirm field reuses the new password's ciphertext; this screen reads no separate
        // confirm input.
        params["confirmpassword"] = encryptedNewPassword
        // This yields a value such as "android_1.0" when the version name is "1.0".
        params["version"] = "android_" + GeneralInfoHelper.getVersionName()

        return NetRequest.create("https://portal-c.example/app/ajax/passport/pwd/update", object : TypeReference<HttpResult<JSONObject>>() {})
                .addParameters(params)
                .build()
                .compose(ParserFunction())
                .map(object : BusinessFunction<HttpResult<JSONObject>, NullObject>() {
                    override fun onSuccess(httpResult: HttpResult<JSONObject>): NullObject {
                        val errorCode = httpResult.errorCode
                        when (errorCode) {
                            0 -> {
                                val jsonObj = httpResult.data
                                // The server's message is shown whenever errorCode is 0. The fixed
                                // error text is used when the message is empty.
                                var toastMessage = jsonObj.getString("message")
                                if(TextUtils.isEmpty(toastMessage)) {
                                    toastMessage = "加载错误，请重试"
                                }
                                var toast = Toast.makeText(this@ChangePasswordActivity, toastMessage, Toast.LENGTH_SHORT)
                                toast.setGravity(Gravity.CENTER, 0, 0)
                                toast.show()

                                // The inner code decides whether to close. For example, errorCode
                                // 0 with code 1 shows the server's message and leaves the screen
                                // open for another try.
                                val code = jsonObj.getIntValue("code")
                                if(code == 0) {
                                    this@ChangePasswordActivity.finish()
                                }
                            }
                            else -> toastErrorMessage()
                        }

                        return NullObject.NULL_OBJECT
                    }
                })
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // This is set after the base onPostCreate, so this title is the one that remains.
        title = "修改密码"
    }
    override fun getTag() = TAG
}
