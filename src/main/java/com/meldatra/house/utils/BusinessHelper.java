/*
 * Holds app-level helpers for display formatting, page refreshes, the profile refresh and logout.
 * Most amount helpers take integer cents and divide by 100 with BigDecimal, rounding down, before
 * a DecimalFormat renders the text. refreshProfile builds an RxJava chain that requests the
 * profile, parses it, and writes the result into the User singleton and the default
 * SharedPreferences. It clears the stored user if any step fails. showLogoutDialog clears the user
 * and marks the home and "my" pages for refresh before it returns to the main screen.
 */
package com.meldatra.house.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.meldatra.house.common.AppHelper;
import com.meldatra.house.common.PageReferenceManager;
import com.meldatra.house.easemob.EaseMobHelper;
import com.meldatra.house.entity.user.User;
import com.meldatra.house.net.HttpResult;
import com.meldatra.house.net.NetRequest;
import com.meldatra.house.net.NullObject;
import com.meldatra.house.net.function.BusinessFunction;
import com.meldatra.house.net.function.ParserFunction;
import com.meldatra.house.ui.huaxia.HXDetailActivity;
import com.meldatra.house.ui.main.HomeFragment;
import com.meldatra.house.ui.main.MyFragment;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class BusinessHelper {

	private static final String FORMAT_NUMBER_DECIMAL_1 = "0.0";
	private static final String FORMAT_NUMBER_DECIMAL_2 = "0.00";
	private static final String FORMAT_PERCENT_DECIMAL_0 = "0%";

	public static String formatBankNumber(@Nullable String bankNumber) {
		// The regex needs four digits at each end and at least one character between them, so
		// "6222020012345678" becomes "6222 **** **** 5678". Input that does not match is returned
		// unchanged, and so is null or empty input.
		return TextUtils.isEmpty(bankNumber) ? bankNumber : bankNumber.replaceAll("^(\\d{4}).+(\\d{4})$", "$1 **** **** $2");
	}

	public static String formatBankLast4Numbers(String cardId) {
		// "1234567" gives "4567"; null, empty or input shorter than four characters gives "".
		return TextUtils.isEmpty(cardId) || cardId.length() < 4 ? "" : cardId.substring(cardId.length() - 4);
	}

	public static void triggerAfterUserStatusChanged() {
		// Each page is flagged by its class name plus a code, so the home and "my" pages reload
		// the next time they check their refresh state.
		PageReferenceManager.setRefreshByClassNameAndCode(HomeFragment.class.getSimpleName(), "home", PageReferenceManager.PageInfo.StateRefresh.NEED_TO_REFRESH);
		PageReferenceManager.setRefreshByClassNameAndCode(MyFragment.class.getSimpleName(), "my", PageReferenceManager.PageInfo.StateRefresh.NEED_TO_REFRESH);
	}

	public static void triggerAfterHXDetailChanged() {
		PageReferenceManager.setRefreshByClassName(HXDetailActivity.class.getSimpleName(), PageReferenceManager.PageInfo.StateRefresh.NEED_TO_REFRESH);
	}

	public static float tenThousandth2Degree(int tenThousandth) {
		// The value is divided by 100 at scale 4 and then multiplied by 3.6, so 10000 maps to 360
		// and 2500 gives 25.0000 × 3.6 = 90.
		return new BigDecimal(tenThousandth).setScale(2, BigDecimal.ROUND_HALF_UP).divide(new BigDecimal(100), 4).multiply(BigDecimal.valueOf(3.6)).floatValue();
	}

	/**
	 * @param s double string
	 * @return number string with one digit after dot
	 */
	public static String formatDecimal_1(String s) {
		// Empty or null input gives "0.0"; text that is not a number throws NumberFormatException
		// from parseDouble.
		return TextUtils.isEmpty(s) ? FORMAT_NUMBER_DECIMAL_1 : formatDecimal_1(Double.parseDouble(s));
	}

	public static String formatDecimal_1(BigDecimal s) {
		return formatDecimal_1(s.doubleValue());
	}

	public static String formatDecimal_1(double s) {
		return AppHelper.getDecimalFormat(FORMAT_NUMBER_DECIMAL_1).format(s);
	}

	/**
	 * 数字格式最多保留两位小数，每3位分组
	 *
	 * @param amount 金额（分）
	 * @return String
	 */
	public static String omitFormatDecimal(long amount) {
		// Cents become yuan with at most two decimals, trailing zeros are dropped, and digits are
		// grouped in threes with the default locale's separator: 123456 gives "1,234.56" and 12300
		// gives "123".
		double v = new BigDecimal(amount).setScale(2, BigDecimal.ROUND_DOWN).divide(BigDecimal.valueOf(100), BigDecimal.ROUND_DOWN).doubleValue();
		// 创建一个数值格式化对象
		DecimalFormat df = new DecimalFormat("0.##");
		// 设置每3位分组
		df.setGroupingSize(3);
		// 设置使用分组
		df.setGroupingUsed(true);
		return df.format(v);
	}

	/**
	 * 数字格式最多保留两位小数
	 *
	 * @param amount 金额（分）
	 * @return String
	 */
	public static String omitDecimal(long amount) {
		// Gives the same result as omitFormatDecimal but without grouping: 123456 gives "1234.56".
		double v = new BigDecimal(amount).setScale(2, BigDecimal.ROUND_DOWN).divide(BigDecimal.valueOf(100), BigDecimal.ROUND_DOWN).doubleValue();
		// 创建一个数值格式化对象
		DecimalFormat df = new DecimalFormat("0.##");
		return df.format(v);
	}

	/**
	 * @param s double string
	 * @return number string with two digits after dot
	 */
	public static String formatDecimal_2(String s) {
		// Empty or null input gives "0.00" without parsing.
		return TextUtils.isEmpty(s) ? FORMAT_NUMBER_DECIMAL_2 : formatDecimal_2(Double.parseDouble(s));
	}

	/**
	 * @param s double value
	 * @return number string with two digits after dot
	 */
	public static String formatDecimal_2(double s) {
		return AppHelper.getDecimalFormat(FORMAT_NUMBER_DECIMAL_2).format(s);
	}

	public static String formatPercentWithoutPercent(String s) {
		return TextUtils.isEmpty(s) ? "0" : formatPercentWithoutPercent(Double.parseDouble(s));
	}

	public static String formatPercentWithoutPercent(double s) {
		String t = AppHelper.getDecimalFormat(FORMAT_PERCENT_DECIMAL_0).format(s);
		// Cuts off the last character, which is the percent sign the "0%" pattern appends, so 0.25
		// is expected to give "25".
		return t.substring(0, t.length() - 1);
	}

	private static final String REMOVE_UNNECESSARY_0 = "###.####";

	public static String removeUnnecessary0(double d) {
		// Shows up to four decimals and drops trailing zeros: 3.50 gives "3.5" and 2.0 gives "2".
		return AppHelper.getDecimalFormat(REMOVE_UNNECESSARY_0).format(d);
	}

	/**
	 * 格式化金额 - 将分转换为元
	 *
	 * @param amount 金额（分）
	 * @return String
	 */
	public static String formatAmountCent2Yuan(long amount) {
		// Cents are turned into yuan and always shown with two decimals and grouping: 123456 gives
		// "1,234.56" and 300 gives "3.00".
		return formatAmountDecimal_2(new BigDecimal(amount).setScale(2, BigDecimal.ROUND_DOWN).divide(BigDecimal.valueOf(100), BigDecimal.ROUND_DOWN).doubleValue());
	}

	public static Long formatAmountYuan2Cent(String amount) {
		// longValue drops any fraction left over after multiplying by 100, so "12.34" gives 1234
		// but "0.125" gives 12. Text that is not a number throws NumberFormatException.
		return new BigDecimal(amount).multiply(BigDecimal.valueOf(100)).longValue();
	}

	/**
	 * 数字格式不保留小数，每3位分组
	 *
	 * @param amount 数字
	 * @return String
	 */
	public static String formatAmountDecimal_0(long amount) {
		// 创建一个数值格式化对象
		DecimalFormat df = new DecimalFormat("0");
		// 设置每3位分组
		df.setGroupingSize(3);
		// 设置使用分组
		df.setGroupingUsed(true);
		// Groups whole numbers in threes: 1234567 gives "1,234,567".
		return df.format(Double.parseDouble(String.valueOf(amount)));
	}

	/**
	 * 数字格式保留两位小数（保留）
	 * 0、0.00、3、3.00、300、300.00
	 * 392、392.00、300.456、300.46、300.456、300.46
	 *
	 * @param amount 数字
	 * @return String
	 */
	public static String formatAmountDecimal_2(double amount) {
		// 创建一个数值格式化对象
		DecimalFormat df = new DecimalFormat("0.00");
		// 设置每3位分组
		df.setGroupingSize(3);
		// 设置使用分组
		df.setGroupingUsed(true);
		return df.format(amount);
	}

	/**
	 * 格式化百分比
	 *
	 * @param percent 百分比（利率）
	 * @return String
	 */
	public static String formatPercent(long percent) {
		// The rate is scaled by 100 in the same way as cents, so 1250 gives "12.50".
		return formatAmountCent2Yuan(percent);
	}

    /**
     * 刷新个人信息并保存
     *
     * @return Observable<NullObject>
     */
    public static Observable<NullObject> refreshProfile() {
        // The chain runs only when subscribed. The request result is parsed, then mapped into the
        // User singleton and preferences, and any error along the way clears the stored user.
        return NetRequest.create("https://api.house.example/app/ajax/account/secret/profile", new TypeReference<HttpResult<JSONObject>>() {
        })
                .build()
                .compose(new ParserFunction<HttpResult<JSONObject>>())
                .map(new BusinessFunction<HttpResult<JSONObject>, NullObject>() {
                    @Override
                    public NullObject onSuccess(HttpResult<JSONObject> httpResult) {
                        // An error code of 0 marks success. Otherwise toastErrorMessage runs and
                        // NULL_OBJECT is still emitted, so subscribers get a normal item in both
                        // cases.
                        if (httpResult.getErrorCode() == 0) {
                            User user = User.getInstance();
							JSONObject data = httpResult.getData();
                            // If data or userInfo is absent, the resulting exception is thrown
                            // inside map, goes down the error path, and triggers doOnError.
                            JSONObject userInfo = data.getJSONObject("userInfo");
                            // 用户基本信息存入单例
                            user.setId5Status(userInfo.getIntValue("id5Status"));
                            // The name, ID and sex fields are written only for a nonzero
                            // id5Status, and the company fields only for status 2. Fields that are
                            // skipped keep whatever the singleton held before.
                            if (user.getId5Status() != 0) {
                                user.setRealName(userInfo.getString("realName"));
                                user.setCardId(userInfo.getString("cardId"));
                                user.setSex(userInfo.getIntValue("sex"));
                            }
                            if (user.getId5Status() == 2) {
                                user.setCompanyName(userInfo.getString("companyName"));
                                user.setCompanyLicense(userInfo.getString("companyCertNo"));
                                user.setCompanyLicenseType(userInfo.getString("companyCertType"));
                            }

							// 用户账户信息存入单例及SharedPreferences
							JSONArray accountInfos = data.getJSONArray("accountInfos");

							// Only roles 1 and 4 are recorded, each under its own balance key, and
							// other roles are ignored. If a role repeats, the later entry wins,
							// and all puts are applied once after the loop.
							if (null != accountInfos && !accountInfos.isEmpty()) {
								SharedPreferences.Editor editor = SpHelper.getDefaultSharedPreferences().edit();
								for (int i = 0; i < accountInfos.size(); i++) {
									JSONObject accountInfo = accountInfos.getJSONObject(i);
									int userRole = accountInfo.getIntValue("userRole");
									long balance = accountInfo.getLongValue("currentBalanceBorrower");

									if (userRole == 1) {
										user.setHxBorrower(userRole);
										editor.putLong("current_balance", balance);
									} else if (userRole == 4) {
										user.setHxLegalPerson(userRole);
										editor.putLong("legal_person_balance", balance);
									}
								}
								editor.apply();
							}
							// The user is saved even when accountInfos is missing or empty.
							User.saveUser(GeneralInfoHelper.getContext(), user);
                        } else {
                            toastErrorMessage();
                        }
                        return NullObject.NULL_OBJECT;
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
						// Runs on any failure in the request, the parsing or the mapping. It
						// clears the saved user, and the error still reaches the subscriber.
						User.clearUser(GeneralInfoHelper.getContext());
                    }
                });
    }

    /**
     * 显示退出登录提示
     *
     * @param activity Activity
     * @param msgId    提示信息资源id
     */
    public static void showLogoutDialog(final Activity activity, int msgId) {
        new AlertDialog.Builder(activity)
                .setMessage(msgId)
                .setPositiveButton("退出登录", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Clears local user data, then logs out of the chat service, flags the
                        // pages for refresh, and only then opens the main screen.
                        User.clearUser(activity);
						EaseMobHelper.logout(null);

                        BusinessHelper.triggerAfterUserStatusChanged();

                        activity.startActivity(AppHelper.makeMainIntent(activity));
                    }
                }).setNegativeButton("取消", null).show();
    }

}
