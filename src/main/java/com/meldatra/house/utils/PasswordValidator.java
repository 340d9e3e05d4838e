/*
 * Validates password text in two ways: live feedback while typing, and a one-shot check before
 * submitting. setupValidator attaches a watcher to the login_password field under rootView, and
 * after each edit it rewrites the text and colour of the password_hint view. checkPassword (login,
 * 8–20 chars, needs a letter and a digit) and checkTradePassword (trade, 6–20 chars) run ordered
 * checks, and on the first failure they show a confirm dialog through UiHelper and return false.
 * All character checks build on VALID_SIGNS, so letters, digits and those symbols are the only
 * characters accepted.
 */
package com.meldatra.house.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.meldatra.house.R;
import com.meldatra.house.widget.ClearableEditText;
import com.meldatra.house.widget.listener.SimpleTextWatcher;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 密码校验工具类
 */
public final class PasswordValidator {

    /**
     * 允许使用的特殊字符，已做正则转义
     */
    private static final String VALID_SIGNS = Pattern.quote("~`!@#$%^&*()-_=+;:|'\",./?><{}\\[]");

    private PasswordValidator() {
    }

    /**
     * 对输入框添加警告的提示信息
     */
    public static void setupValidator(Context context, View rootView) {
        // Captured here so the watcher callback can look up colours without holding the Context.
        final Resources resources = context.getResources();
        // findViewById returns null when rootView lacks either id, and the addTextChangedListener
        // call below would then throw NullPointerException.
        final ClearableEditText loginPasswordEditText = rootView.findViewById(R.id.login_password);
        final TextView passwordHintView = rootView.findViewById(R.id.password_hint);
        loginPasswordEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Checks run in order and the first match wins: a space, then any other disallowed
                // character, then more than 20 chars. A space would also fail isAllCharacterValid,
                // so testing it first gives the more specific message. For example "ab 1" gets the
                // space message, "ab中1" the character message, and 21 valid chars the length
                // message. The 8-char minimum is not shown live; only checkPassword enforces it.
                String loginPassword = s.toString();
                if (loginPassword.contains(" ")) {
                    passwordHintView.setText("请勿输入空格");
                    passwordHintView.setTextColor(resources.getColor(R.color.main_orange));
                } else if (!isAllCharacterValid(loginPassword)) {
                    passwordHintView.setText("请勿输入英文符号、字母、数字以外的字符");
                    passwordHintView.setTextColor(resources.getColor(R.color.main_orange));
                } else {
                    if (loginPassword.length() > 20) {
                        passwordHintView.setText("密码长度不能超过20位");
                        passwordHintView.setTextColor(resources.getColor(R.color.main_orange));
                    } else {
                        // Restores the rule hint and normal colour, so a warning clears as soon as
                        // the input is valid again.
                        passwordHintView.setText(R.string.login_password_rule_hint);
                        passwordHintView.setTextColor(resources.getColor(R.color.normal_text));
                    }
                }
            }

        });
    }

    /**
     * 检查登录密码是否合法
     *
     * @param passwordStr 密码
     */
    public static boolean checkPassword(Context context, String passwordStr) {
        // 是否为空
        if (TextUtils.isEmpty(passwordStr)) {
            // Checks run in order, and each failure shows one dialog and returns false, so the
            // user sees only the first problem.
            UiHelper.showConfirm(context, "请输入密码");
            return false;
        }
        // 密码是否在8-20位
        if (!Pattern.matches(".{8,20}", passwordStr)) {
            // The ".{8,20}" length counts Java chars, so a 7-char string fails here before any
            // character rule is checked.
            UiHelper.showConfirm(context, context.getString(R.string.password_length_error));
            return false;
        }
        // 密码是否包含空格
        if (passwordStr.contains(" ")) {
            UiHelper.showConfirm(context, "请勿输入空格");
            return false;
        }

        // 密码是否包含特俗字符，密码是否同时包含数字和字母
        if (!checkLoginPasswordCharacter(passwordStr)) {
            // The earlier checks do not test the character set. For example "abcdefgh" passes them
            // but fails here because it has no digit.
            UiHelper.showConfirm(context, "密码不符合规范");
            return false;
        }
        return true;
    }

    /**
     * 校验又没有非法字符
     */
    public static boolean isAllCharacterValid(CharSequence loginPassword) {
        // The * allows zero characters, so an empty string returns true. The pattern is compiled
        // again on every call, which for the watcher means once per edit.
        Pattern p = Pattern.compile("^[a-zA-Z\\d" + VALID_SIGNS + "]*$");
        Matcher m = p.matcher(loginPassword);
        return m.find();
    }

    private static boolean checkLoginPasswordCharacter(CharSequence password) {
        // The two lookaheads require at least one letter and at least one digit anywhere in the
        // string. The class then limits the whole string to allowed characters and 8–20 of them.
        // "abc12345" passes, "12345678" fails.
        Pattern p = Pattern.compile("^(?=.*[a-zA-Z])(?=.*\\d)[a-zA-Z\\d" + VALID_SIGNS + "]{8,20}$");
        Matcher m = p.matcher(password);
        return m.find();
    }

    private static boolean checkTradePasswordCharacter(CharSequence password) {
        // There is no letter or digit requirement, only the charset and a length of 6–20. "123456"
        // passes, "12345" fails.
        Pattern p = Pattern.compile("^[a-zA-Z\\d" + VALID_SIGNS + "]{6,20}$");
        Matcher m = p.matcher(password);
        return m.find();
    }

    /**
     * 交易密码校验
     */
    public static boolean checkTradePassword(Context context, String passwordStr) {

        // 是否为空
        if (TextUtils.isEmpty(passwordStr)) {
            // Same ordered flow as checkPassword, but with 6–20 bounds and its own length message
            // resource.
            UiHelper.showConfirm(context, "请输入密码");
            return false;
        }
        // 密码是否在6-20位
        if (!Pattern.matches(".{6,20}", passwordStr)) {
            UiHelper.showConfirm(context, context.getString(R.string.trade_password_length_error));
            return false;
        }
        // 密码是否包含空格
        if (passwordStr.contains(" ")) {
            UiHelper.showConfirm(context, "请勿输入空格");
            return false;
        }
        // 密码是否包含特俗字符
        if (!checkTradePasswordCharacter(passwordStr)) {
            UiHelper.showConfirm(context, "密码不符合规范");
            return false;
        }

        return true;
    }
}
