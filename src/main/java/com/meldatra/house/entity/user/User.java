/*
 * Keeps the signed-in user's profile as a lazily built process-wide singleton backed by the
 * default SharedPreferences. getInstance loads it from stored keys the first time and afterwards
 * drops an expired session, and static checks such as isLogin, isRealName and getDisplayName all
 * read through it. saveUser writes a user's fields to those keys. clearUser resets the in-memory
 * user and the stored keys and deletes some cached files on a background thread. Both clear popups
 * through PopupManager and switch JPush on or off. getInstance, saveUser and clearUser are
 * synchronized on the class, so they do not interleave.
 */
package com.meldatra.house.entity.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.hack.Hack;
import com.meldatra.house.common.AppHelper;
import com.meldatra.house.component.popup.PopupManager;
import com.meldatra.house.utils.GeneralInfoHelper;
import com.meldatra.house.utils.IOUtil;
import com.meldatra.house.utils.JPushHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * C端用户
 */

public class User {

    private static final String TAG = User.class.getSimpleName();

    public static final boolean DEBUG = false;

    /**
     * isRealName is true for any id5Status other than TYPE_NO_REALNAME; TYPE_COMPANY also decides
     * whether the company fields are loaded, saved and cleared.
     */
    public static final int TYPE_NO_REALNAME = 0;
    public static final int TYPE_PERSONAL = 1;
    public static final int TYPE_COMPANY = 2;

    /**
     * Matched against hxBorrower and hxLegalPerson by isBorrower and isLegalPerson; the -1 default
     * matches neither.
     */
    public static final int ROLE_BORROWER = 1;
    public static final int ROLE_MERCHANT = 4;

    /**
     * Null only until the first getInstance; after that, clear swaps in a blank User instead of
     * nulling it, so preferences are not re-read in the same process.
     */
    private static User sUser;

    private long mId;
    /**
     * Starts empty rather than null, so isCUser and getEncodedToken work on a fresh or cleared
     * user.
     */
    private String mToken = ""; // user auth token
    private String mCardId; // id5
    private String mName;
    private String mRealName;
    private String mNickName;
    private long mPhoneNumber;
    private int sex;
    private long mLoginTime;
    /**
     * isValid compares it with System.currentTimeMillis, so it holds epoch milliseconds; the -1
     * stored for a missing value counts as expired.
     */
    private long mExpireTime;

    private String mCAccountId = ""; // C端账户id
    private String mCauthToken = ""; // C端token
    private String mBidChannelName;// 竞拍渠道名称
    private int id5Status;

    private String companyName = "";
    private String companyLicense = "";
    private String companyLicenseType = "";

    private int hxBorrower = -1;      // 是否借款人角色 1 : 借款人

    private int hxLegalPerson = -1;   //4 : 企业法人




    private User() {
        if (Build.VERSION.SDK_INT < 21) {
            try {
                System.out.println(Hack.class);
            } catch (Throwable e) {}
        }
    }

    public synchronized static User getInstance() {
        if (sUser == null) {
            sUser = new User();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(GeneralInfoHelper.getContext());
            // The id is stored as a string, which saveUser writes with String.valueOf and
            // clearUser as "-1"; a non-numeric value would make parseLong throw
            // NumberFormatException out of getInstance.
            long userId = Long.parseLong(sp.getString("user_id", "-1"));
            String cAccountId = sp.getString("user_account_id", "");
            // A stored user counts if it has a positive id or a non-empty account id; otherwise
            // the new instance keeps its field defaults, such as mId 0 and hxBorrower -1.
            if (userId > 0 || !TextUtils.isEmpty(cAccountId)) {
                sUser.mId = userId;
                sUser.mToken = sp.getString("user_token", "");
                sUser.mCardId = sp.getString("user_phone_id5", "");
                sUser.mName = sp.getString("user_name", "");
                sUser.mBidChannelName = sp.getString("user_bid_channel_name", "");
                sUser.mCAccountId = cAccountId;
                sUser.mCauthToken = sp.getString("user_cauth_token", "");
                sUser.mRealName = sp.getString("real_name", "");
                sUser.mNickName = sp.getString("user_phone_nickname", "");
                sUser.mPhoneNumber = sp.getLong("user_phone_number", -1);
                // Missing keys fall back to sex 1 and TYPE_NO_REALNAME; clearUser removes both
                // keys, so these defaults apply after logout.
                sUser.sex = sp.getInt("sex", 1);
                sUser.id5Status = sp.getInt("id5_status", TYPE_NO_REALNAME);
                sUser.mLoginTime = sp.getLong("user_login_time", -1);
                sUser.mExpireTime = sp.getLong("user_expire_time", -1);
                sUser.setNickName(sp.getString("user_phone_nickname", ""));

                sUser.setHxBorrower(sp.getInt("hx_borrower_state", -1));
                sUser.setHxLegalPerson(sp.getInt("hx_legal_person_state", -1));

                // Company fields are read only for TYPE_COMPANY, mirroring saveUser, which writes
                // them only in that case.
                if (sUser.id5Status == TYPE_COMPANY) {
                    sUser.setCompanyName(sp.getString("company_name", ""));
                    sUser.setCompanyLicense(sp.getString("company_license", ""));
                    sUser.setCompanyLicenseType(sp.getString("company_license_type", ""));
                }
                PopupManager.getManager().clearAll();
            }
        } else {
            // On later calls, a user with a positive id whose expire time has passed is cleared,
            // and the blank user that clearUser installs is what gets returned. A user known only
            // by account id, with mId 0 or less, is not checked here, and expiry is not checked on
            // the first load either.
            if (sUser.mId > 0 && !isValid()) {
                User.clearUser(GeneralInfoHelper.getContext());
            }
        }
        return sUser;
    }


    public static boolean isLogin() {
        User user = User.getInstance();  //sUser所以可以直接赋值
        return (user.mId > 0 || !TextUtils.isEmpty(user.mCAccountId));
    }

    public static boolean isRealName() {
        User user = User.getInstance();
        return user.id5Status != TYPE_NO_REALNAME;
    }

    public static boolean isBorrower() {
        User user = User.getInstance();

        return user.hxBorrower == ROLE_BORROWER;
    }

    public static boolean isLegalPerson() {
        User user = User.getInstance();
        return user.hxLegalPerson == ROLE_MERCHANT;
    }

    @Override
    public String toString() {
        return "User{" +
                "mId=" + mId +
                ", mToken='" + mToken + '\'' +
                ", mCardId='" + mCardId + '\'' +
                ", mName='" + mName + '\'' +
                ", mRealName='" + mRealName + '\'' +
                ", mNickName='" + mNickName + '\'' +
                ", mPhoneNumber=" + mPhoneNumber +
                ", sex=" + sex +
                ", mLoginTime=" + mLoginTime +
                ", mExpireTime=" + mExpireTime +
                ", mCAccountId='" + mCAccountId + '\'' +
                ", mCauthToken='" + mCauthToken + '\'' +
                ", mBidChannelName='" + mBidChannelName + '\'' +
                ", id5Status=" + id5Status +
                ", companyName=" + companyName +
                ", companyLicense=" + companyLicense +
                ", companyLicenseType=" + companyLicenseType +
                ", hxBorrower=" + hxBorrower +
                ", hxLegalPerson=" + hxLegalPerson +
                '}';
    }

    public int getHxBorrower() {
        return hxBorrower;
    }

    public void setHxBorrower(int hxBorrower) {
        this.hxBorrower = hxBorrower;
    }

    public int getHxLegalPerson() {
        return hxLegalPerson;
    }

    public void setHxLegalPerson(int hxLegalPerson) {
        this.hxLegalPerson = hxLegalPerson;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getCompanyLicense() {
        return companyLicense;
    }

    public void setCompanyLicense(String companyLicense) {
        this.companyLicense = companyLicense;
    }

    public String getCompanyLicenseType() {
        return companyLicenseType;
    }

    public void setCompanyLicenseType(String companyLicenseType) {
        this.companyLicenseType = companyLicenseType;
    }

    public String getBidChannelName() {
        return mBidChannelName;
    }

    public void setBidChannelName(String bidChannelName) {
        mBidChannelName = bidChannelName;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getRealName() {
        return mRealName;
    }

    public void setRealName(String realName) {
        this.mRealName = realName;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        this.mToken = token;
    }

    /**
     * Percent-encodes the token as UTF-8 for URLs, so "a+b" gives "a%2Bb" and a space gives "+";
     * Java guarantees UTF-8 support, and the fallback is an empty string.
     */
    public String getEncodedToken() {
        try {
            return URLEncoder.encode(mToken, "UTF-8");
        } catch (UnsupportedEncodingException ignore) {
        }
        return "";
    }


    public String getCAccountId() {
        return mCAccountId;
    }

    public String getCauthToken() {
        return mCauthToken;
    }

    /**
     * Based on mToken, not mCauthToken: true whenever the auth token is non-empty.
     */
    public boolean isCUser() {
        return !TextUtils.isEmpty(mToken);
    }

    public void setCAccountId(String cAccountId) {
        this.mCAccountId = cAccountId;
    }

    public int getId5Status() {
        return id5Status;
    }

    public void setId5Status(int id5Status) {
        this.id5Status = id5Status;
    }

    public void setCauthToken(String cauthToken) {
        this.mCauthToken = cauthToken;
    }

    public long getExpireTime() {
        return mExpireTime;
    }

    public void setExpireTime(long expireTime) {
        this.mExpireTime = expireTime;
    }

    public long getLoginTime() {
        return mLoginTime;
    }

    public void setLoginTime(long loginTime) {
        this.mLoginTime = loginTime;
    }

    public long getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(long phoneNumber) {
        this.mPhoneNumber = phoneNumber;
    }

    /**
     * Strips a leading "+86" or "+086" before parsing, so "+8612345678901" becomes 12345678901. A
     * null leaves the number unchanged. Text that still is not an integer, such as one containing
     * spaces, is logged and also leaves it unchanged.
     */
    public void setPhoneNumber(String phone) {
        if (phone != null) {
            try {
                mPhoneNumber = Long.parseLong(phone.replaceAll("^\\+0?86", ""));
            } catch (NumberFormatException e) {
                Log.e(TAG, "wrong cell number! NUMBER = " + phone);
            }
        }
    }

    public String getCardId() {
        return mCardId;
    }

    public void setCardId(String cardId) {
        mCardId = cardId;
    }

    public String getNickName() {
        return mNickName;
    }

    public void setNickName(String nickName) {
        this.mNickName = nickName;
    }

    /**
     * Replaces with '*' each character whose index runs from start through length - end - 1,
     * keeping start characters in front and end characters at the back, so ("12345678901", 3, 3)
     * gives "123*****901". Null gives "", and a name no longer than start + end comes back
     * unchanged.
     */
    public static String hideName(String name, int start, int end) {
        String hideName = "";
        if (name != null) {
            int stringLength = name.length();

            for (int i = 0; i < stringLength; i++) {
                if (i >= start && i <= (stringLength - end - 1)) {
                    hideName += "*";
                } else {
                    hideName += name.charAt(i);
                }
            }

        }

        return hideName;
    }

    public synchronized static void saveUser(Context context, User user) {
        // Writes to the same keys getInstance reads, but does not touch the in-memory singleton;
        // getInstance reads preferences only while sUser is null, so these values are read back
        // only when a new process builds the singleton.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("user_id", String.valueOf(user.mId))
                .putString("user_name", user.mName)
                .putString("user_token", user.mToken)
                .putLong("user_phone_number", user.mPhoneNumber)
                .putString("user_phone_nickname", user.mNickName)
                .putString("user_phone_id5", user.mCardId)
                .putString("user_account_id", user.mCAccountId)
                .putString("user_cauth_token", user.mCauthToken)
                .putLong("user_login_time", user.mLoginTime)
                .putLong("user_expire_time", user.mExpireTime)
                .putInt("sex", user.sex)
                .putString("user_bid_channel_name", user.mBidChannelName)
                .putInt("hx_borrower_state", user.hxBorrower)
                .putInt("hx_legal_person_state", user.hxLegalPerson);
        // Company keys are written only for TYPE_COMPANY; for other types, any company values
        // stored earlier are left as they were.
        if (user.id5Status == TYPE_COMPANY) {
            editor.putString("company_name", user.companyName)
                    .putString("company_license", user.companyLicense)
                    .putString("company_license_type", user.companyLicenseType);
        }
        editor.putInt("id5_status", user.id5Status).putString("real_name", user.mRealName);
        editor.apply();

        PopupManager.getManager().clearAll();
        JPushHelper.enableJPush(context, true);
        // Binds the push alias "T_" plus the id, e.g. "T_42" for id 42.
        JPushHelper.bindJPush(context, "T_" + user.mId);
    }

    public synchronized static void clearUser(final Context context) {
        // read before the in-memory user is reset
        boolean wasCompany = sUser != null && sUser.id5Status == TYPE_COMPANY;
        // Replaces the singleton with a blank User, so isLogin is false at once, before the
        // preference writes below.
        User.clear();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        // Keys are overwritten with blank values rather than removed, except sex and id5_status.
        // user_id becomes "-1", so a later load finds no logged-in user. Several keys here, such
        // as user_real_name and x-auth-token, are not read anywhere in this class.
        editor.putString("user_id", "-1")
                .putString("user_name", "")
                .putString("user_real_name", "")
                .putString("user_token", "")
                .putBoolean("nickname_status", false)
                .putString("user_phone_nickname", "")
                .putString("user_phone_id5", "")
                .putLong("user_phone_number", -1)
                .putLong("user_login_time", -1)
                .putLong("user_expire_time", -1)
                .putInt("real_name_authentication_status", TYPE_NO_REALNAME)
                .putString("real_name", "")
                .putString("user_account_id", "")
                .putString("user_bid_channel_name", "")
                .putString("user_cauth_token", "")
                .remove("sex")
                .remove("id5_status")
                .putString("question_id", "")
                .putString("x-auth-token", "")
                .putInt("hx_borrower_state", -1)
                .putInt("hx_legal_person_state", -1);

        if (wasCompany) {
            editor.putString("company_name", "")
                    .putString("company_license", "")
                    .putString("company_license_type", "");
        }
        editor.apply();
        PopupManager.getManager().clearAll();
        JPushHelper.enableJPush(context, false);
        // File deletion runs on a new thread, so clearUser returns without waiting; the Hack block
        // in the thread's initializer runs on the calling thread during construction.
        new Thread() {
            {
                if (Build.VERSION.SDK_INT < 21) {
                    try {
                        System.out.println(Hack.class);
                    } catch (Throwable e) {}
                }
            }

            @Override
            public void run() {
                removeAllUserFiles(context);
            }
        }.start();
    }

    private static void removeAllUserFiles(Context context) {
        File dir = context.getFilesDir();
        IOUtil.deleteFiles(new File(dir, "umeng_it.cache"));
        IOUtil.deleteFiles(new File(dir, ".umeng"));
        SharedPreferences umengGcSp = context.getSharedPreferences("umeng_general_config", Context.MODE_PRIVATE);
        umengGcSp.edit().clear().apply();
    }

    private static void clear() {
        sUser = new User();
    }

    public static boolean isValid() {
        // Reads sUser without the class lock; false when no user has been built or when the expire
        // time is not later than now, including the -1 default.
        return sUser != null && sUser.mExpireTime > System.currentTimeMillis();
    }

    public static String getDisplayName() {
        User user = User.getInstance();
        String displayName;

        // Picks the first available of: company name, real name with a title, masked phone number,
        // nickname, and finally the login name with its middle masked.
        if (!TextUtils.isEmpty(user.companyName)) {
            displayName = user.companyName;
        } else if (!TextUtils.isEmpty(user.mRealName)) {
            // Takes the first character of the real name; sex 1 adds 先生 and any other value adds
            // 女士, so a name starting with 王 and sex 2 gives 王女士.
            String name = user.mRealName.substring(0, 1);
            displayName = (user.getSex() == 1) ? (name + "先生") : (name + "女士");
        } else if (!TextUtils.isEmpty(String.valueOf(user.mPhoneNumber))&&AppHelper.isPhoneNumber(String.valueOf(user.mPhoneNumber))) {
            displayName = hideName(String.valueOf(user.mPhoneNumber), 3, 3);
        } else if (!TextUtils.isEmpty(user.mNickName)) {
            displayName = getDisplayNickName(user.mNickName);
        } else {
            String name = user.mName;
            int atPos = name == null ? -1 : name.lastIndexOf('@');
            if (atPos >= 0) {
                displayName = hideName(name, 1, name.length() - atPos + 1);
            } else {
                // Otherwise only the first and last characters are kept, so "abcd" gives "a**d"; a
                // null name gives "".
                displayName = hideName(name, 1, 1);
            }
        }
        return displayName;
    }

    public static String getDisplayNickName(String nickName) {
        // Phone-like nicknames are masked 3/3; others longer than eight characters are cut to
        // their first eight plus "...", so "abcdefghij" gives "abcdefgh...".
        if (AppHelper.isPhoneNumber(nickName)) {
            nickName = hideName(nickName, 3, 3);
        } else if (nickName.length() > 8) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(nickName.substring(0, 8));
            buffer.append("...");
            nickName = buffer.toString();
        }
        return nickName;
    }


}
