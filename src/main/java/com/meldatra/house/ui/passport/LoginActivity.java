/*
 * Signs a user in with phone number and password, and provides two steps the registration screen
 * also uses: postWithPassword and signIn. postWithPassword fetches the pubsign key through
 * PasswordEncrypt, encrypts the password, posts it with the other parameters, and hands the parsed
 * answer to a BusinessFunction supplied by the caller. Both login and RegisterStep1Fragment supply
 * one that calls signIn on error code 0. signIn writes the answer into the User singleton, saves
 * it and starts a profile refresh. Registration is started for a result, so a successful sign-up
 * also closes this screen.
 */
package com.meldatra.house.ui.passport;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.meldatra.house.R;
import com.meldatra.house.common.AppHelper;
import com.meldatra.house.entity.user.User;
import com.meldatra.house.net.HttpResult;
import com.meldatra.house.net.NetRequest;
import com.meldatra.house.net.NullObject;
import com.meldatra.house.net.function.BusinessFunction;
import com.meldatra.house.net.function.ParserFunction;
import com.meldatra.house.net.observer.BaseObserver;
import com.meldatra.house.net.observer.ProgressObserver;
import com.meldatra.house.ui.CommonBaseActivity;
import com.meldatra.house.utils.BusinessHelper;
import com.meldatra.house.utils.GeneralInfoHelper;
import com.meldatra.house.utils.SensorsHelper;
import com.meldatra.house.utils.ToastBuilder;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.util.Map;

/**
 * 登录：手机号和密码，密码用 pubsign 公钥加密后提交
 */
public class LoginActivity extends CommonBaseActivity implements View.OnClickListener {
    private static final String TAG = LoginActivity.class.getSimpleName();

    static final String URL_PUBSIGN = "https://portal-c.example/app/ajax/passport/pubsign";
    private static final String URL_LOGIN = "https://portal-c.example/app/ajax/passport/login";

    /**
     * Matched in onActivityResult. Any other code, or a registration that ends without RESULT_OK,
     * leaves this screen open.
     */
    private static final int REQUEST_REGISTER = 1;

    private EditText mMobileView;
    private EditText mPasswordView;

    /**
     * Works from any context and any thread; outside an activity the screen opens in a new task.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK, or the
        // framework throws.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Keeps the user a login or register answer describes (id, name, phoneNumber, nickName, token of
     * a C user or cauthToken and accountId of a B user, expireTime) and tells the pages that show
     * user state. The net layer keeps the answer's x-auth-token.
     */
    static void signIn(JSONObject data) {
        User user = User.getInstance();
        // getLongValue gives 0 for a missing key and getString gives null, so fields absent from
        // the answer are stored as 0 or null rather than failing. For example, a C user's answer
        // leaves cauthToken and accountId null.
        user.setId(data.getLongValue("id"));
        user.setName(data.getString("name"));
        user.setPhoneNumber(data.getLongValue("phoneNumber"));
        user.setNickName(data.getString("nickName"));
        user.setToken(data.getString("token"));
        user.setCauthToken(data.getString("cauthToken"));
        user.setCAccountId(data.getString("accountId"));
        user.setExpireTime(data.getLongValue("expireTime"));
        // The login time is the device clock at sign-in, not a value from the server.
        user.setLoginTime(System.currentTimeMillis());
        // The user is persisted before analytics, the status-change trigger and the profile
        // refresh run.
        User.saveUser(GeneralInfoHelper.getContext(), user);
        SensorsHelper.login(String.valueOf(user.getId()));
        BusinessHelper.triggerAfterUserStatusChanged();
        // The result is not waited on, so signIn returns before the refreshed profile arrives.
        BusinessHelper.refreshProfile().subscribe(new BaseObserver<NullObject>(null));
    }

    /**
     * Posts the parameters and the password, encrypted with the pubsign key, to url; the answer goes
     * to onAnswer. Null means the key was missing, and no plain password is sent.
     */
    static Observable<NullObject> postWithPassword(final String url, final Map<String, String> parameters,
            final String password, final BusinessFunction<HttpResult<JSONObject>, NullObject> onAnswer) {
        // The key is fetched again on every call. If that fetch fails, the stream ends with an
        // error before anything is posted.
        return PasswordEncrypt.query(URL_PUBSIGN)
                .flatMap(new Function<PasswordEncrypt, ObservableSource<NullObject>>() {
                    @Override
                    public ObservableSource<NullObject> apply(PasswordEncrypt encrypt) {
                        String encrypted = encrypt.encrypt(password);
                        // Observable.empty completes without emitting, so onAnswer never runs and
                        // the subscriber only sees completion.
                        if (encrypted == null) {
                            new ToastBuilder("加载错误，请重试").show();
                            return Observable.empty();
                        }
                        // The anonymous TypeReference subclass keeps the generic type
                        // HttpResult<JSONObject> available at runtime for fastjson parsing.
                        return NetRequest.create(url, new TypeReference<HttpResult<JSONObject>>() {
                        })
                                .addParameters(parameters)
                                .addParameter("password", encrypted)
                                .build()
                                .compose(new ParserFunction<HttpResult<JSONObject>>())
                                .map(onAnswer);
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mMobileView = (EditText) findViewById(R.id.mobile);
        mPasswordView = (EditText) findViewById(R.id.password);
        findViewById(R.id.login).setOnClickListener(this);
        findViewById(R.id.register).setOnClickListener(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setTitle("登录");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login:
                login();
                break;
            case R.id.register:
                startActivityForResult(new Intent(this, RegisterActivity.class), REQUEST_REGISTER);
                break;
            default:
                break;
        }
    }

    /**
     * A registration signs the new user in, so this screen closes with it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RegisterStep1Fragment sets RESULT_OK only after signIn. Backing out of registration
        // returns another result, and login stays open.
        if (requestCode == REQUEST_REGISTER && resultCode == RESULT_OK) {
            finish();
        }
    }

    private void login() {
        // The mobile number is trimmed but the password is not, so leading or trailing spaces
        // count as part of the password.
        final String mobile = mMobileView.getText().toString().trim();
        final String password = mPasswordView.getText().toString();
        if (!AppHelper.isPhoneNumber(mobile)) {
            new ToastBuilder("请输入正确的手机号").show();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            new ToastBuilder("请输入密码").show();
            return;
        }
        Map<String, String> parameters = new ArrayMap<>();
        parameters.put("mobile", mobile);
        postWithPassword(URL_LOGIN, parameters, password, new BusinessFunction<HttpResult<JSONObject>, NullObject>() {
            @Override
            public NullObject onSuccess(HttpResult<JSONObject> httpResult) {
                // Any non-zero error code keeps the screen open and shows an error message instead
                // of signing in.
                if (httpResult.getErrorCode() == 0) {
                    signIn(httpResult.getData());
                    finish();
                } else {
                    toastErrorMessage();
                }
                return NullObject.NULL_OBJECT;
            }
        })
                .subscribe(new ProgressObserver<NullObject>(mObservers, this));
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
