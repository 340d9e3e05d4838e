/*
 * Collects phone number, SMS code and password for a new account. The SMS button asks SMSHelper
 * for a code and, on success, starts its countdown for the wait the server returns. Submit checks
 * the three inputs in turn and posts them through LoginActivity.postWithPassword, so the password
 * is encrypted exactly as for login. On error code 0 it signs the user in with
 * LoginActivity.signIn and finishes its activity with RESULT_OK, which tells LoginActivity to
 * close as well.
 */
package com.meldatra.house.ui.passport;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.meldatra.house.R;
import com.meldatra.house.common.AppHelper;
import com.meldatra.house.entity.VoiceSmsResult;
import com.meldatra.house.net.HttpResult;
import com.meldatra.house.net.NullObject;
import com.meldatra.house.net.function.BusinessFunction;
import com.meldatra.house.net.observer.ProgressObserver;
import com.meldatra.house.ui.CommonFragment;
import com.meldatra.house.utils.PasswordValidator;
import com.meldatra.house.utils.SMSHelper;
import com.meldatra.house.utils.ToastBuilder;
import com.meldatra.house.widget.ClearableEditText;
import com.meldatra.house.widget.CountDownTextView;

import java.util.Map;

/**
 * 注册：手机号、短信验证码和登录密码，注册成功即登录
 */
public class RegisterStep1Fragment extends CommonFragment implements View.OnClickListener {
    private static final String TAG = RegisterStep1Fragment.class.getSimpleName();

    private static final String URL_REGISTER = "https://portal-c.example/app/ajax/passport/register";

    private EditText mMobileView;
    private EditText mSmsCodeView;
    private CountDownTextView mSmsButton;
    private ClearableEditText mPasswordView;

    public static Fragment create() {
        return new RegisterStep1Fragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register_step1, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mMobileView = (EditText) view.findViewById(R.id.mobile);
        mSmsCodeView = (EditText) view.findViewById(R.id.sms_code);
        mSmsButton = (CountDownTextView) view.findViewById(R.id.smsBtn);
        mPasswordView = (ClearableEditText) view.findViewById(R.id.login_password);
        PasswordValidator.setupValidator(mActivity, view);
        mSmsButton.setOnClickListener(this);
        view.findViewById(R.id.submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.smsBtn:
                requestSms();
                break;
            case R.id.submit:
                register();
                break;
            default:
                break;
        }
    }

    private void requestSms() {
        String mobile = mMobileView.getText().toString().trim();
        // The number is validated here, so no SMS request is made for a malformed number.
        if (!AppHelper.isPhoneNumber(mobile)) {
            new ToastBuilder("请输入正确的手机号").show();
            return;
        }
        SMSHelper.safeCenterRequestSms(mobile, new SMSHelper.OnSMSListener() {
            @Override
            public void onReceivedVoiceSms(VoiceSmsResult sendResult) {
                // A failed request reports null; its error was already shown.
                if (sendResult == null || !canUpdateUi()) {
                    return;
                }
                // The server's message is shown whatever the result code, so a refusal still tells
                // the user why.
                if (!TextUtils.isEmpty(sendResult.getMessage())) {
                    new ToastBuilder(sendResult.getMessage()).show();
                }
                if (sendResult.getCode() == SMSHelper.SMS_RESULT_SUCCESSFUL) {
                    // needWaitTime is in seconds, the countdown in milliseconds.
                    mSmsButton.startTime(sendResult.getNeedWaitTime() * 1000L);
                }
            }
        });
    }

    private void register() {
        final String mobile = mMobileView.getText().toString().trim();
        final String smsCode = mSmsCodeView.getText().toString().trim();
        // The password is not trimmed, matching the login screen, so the same string works there.
        final String password = mPasswordView.getText().toString();
        if (!AppHelper.isPhoneNumber(mobile)) {
            new ToastBuilder("请输入正确的手机号").show();
            return;
        }
        // Only emptiness is checked here; the server judges whether the code is right.
        if (TextUtils.isEmpty(smsCode)) {
            new ToastBuilder("请输入验证码").show();
            return;
        }
        // checkPassword reports its own failure to the user, so this method just stops.
        if (!PasswordValidator.checkPassword(mActivity, password)) {
            return;
        }
        Map<String, String> parameters = new ArrayMap<>();
        parameters.put("mobile", mobile);
        parameters.put("smsCode", smsCode);
        LoginActivity.postWithPassword(URL_REGISTER, parameters, password, new BusinessFunction<HttpResult<JSONObject>, NullObject>() {
            @Override
            public NullObject onSuccess(HttpResult<JSONObject> httpResult) {
                // A non-zero error code leaves the form open with an error message, so the user
                // can correct the input.
                if (httpResult.getErrorCode() == 0) {
                    new ToastBuilder("注册成功").show();
                    LoginActivity.signIn(httpResult.getData());
                    // The result is set before finishing so that it reaches LoginActivity's
                    // onActivityResult.
                    mActivity.setResult(Activity.RESULT_OK);
                    mActivity.finish();
                } else {
                    toastErrorMessage();
                }
                return NullObject.NULL_OBJECT;
            }
        })
                .subscribe(new ProgressObserver<NullObject>(mObservers, mActivity));
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }
}
