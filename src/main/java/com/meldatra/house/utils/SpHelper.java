/*
 * Wraps the app's default SharedPreferences in static typed accessors keyed by the SP_COLUMN_*
 * names. initSharedPreferences must run before any other method, because every accessor
 * dereferences sDefaultSharedPreferences, which is null until then. Besides plain values, it keeps
 * a per-version set of "initialized" keys stored under SP_COLUMN_VERSION_INIT_PREFIX plus the
 * version code. cleanUpAndUpdateInitializedKey prunes those sets to one and carries it over to the
 * current version, while setCurrentVersionKeyInitialized and isCurrentVersionKeyInitialized read
 * and write the current version's set via GeneralInfoHelper.getVersionCode(). Simple setters use
 * apply; the version-set maintenance and setAdd use commit, so those writes finish before the
 * method returns.
 */
package com.meldatra.house.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.meldatra.house.entity.user.User;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 使用sp缓存的工具类
 */
public final class SpHelper {

    private static final String TAG = SpHelper.class.getSimpleName();

    /**
     * The full key is this prefix followed by the decimal version code, e.g. version 25 gives
     * "init_syd_version_25". cleanUpAndUpdateInitializedKey relies on that suffix parsing as an
     * int.
     */
    public static final String SP_COLUMN_VERSION_INIT_PREFIX = "init_syd_version_"; // 版本号相关的初始化key前缀
    public static final String SP_COLUMN_X_AUTH_TOKEN = "x-auth-token";
    public static final String SP_COLUMN_USER_TOKEN = "user_token";
    public static final String SP_COLUMN_USER_ID = "user_id";
    public static final String SP_COLUMN_USER_ACCOUNT_ID = "user_account_id";
    public static final String SP_COLUMN_USER_NAME = "user_name";
    public static final String SP_COLUMN_USER_PHONE_NUMBER = "user_phone_number"; // 用户的手机号码
    public static final String SP_COLUMN_USER_EXPIRE_TIME = "user_expire_time";
    public static final String SP_COLUMN_USER_PHONE_CARD_ID = "user_phone_id5";
    public static final String SP_COLUMN_USER_PHONE_NICKNAME = "user_phone_nickname";
    public static final String SP_COLUMN_USER_REAL_NAME = "user_real_name";
    public static final String SP_COLUMN_USER_CAUTH_TOKEN = "user_cauth_token";
    public static final String SP_COLUMN_USER_BID_CHANNEL_NAME = "user_bid_channel_name";
    public static final String SP_COLUMN_USER_LOGIN_TIME = "user_login_time"; // 上次登录的时间
    public static final String SP_COLUMN_REAL_NAME_AUTHENTICATION_STATUS = "real_name_authentication_status"; // 实名认证的状态

    public static final String SP_COLUMN_EMAIL_STATUS = "email_status"; // 用于标识邮箱认证的状态
    public static final String SP_COLUMN_ID5_STATUS = "id5_status"; // 用于标识身份证认证的状态
    public static final String SP_COLUMN_NICKNAME_STATUS = "nickname_status"; // 用于标识昵称的状态
    public static final String SP_COLUMN_COMPANY_NAME = "company_name"; // 公司名称
    public static final String SP_COLUMN_COMPANY_LICENSE = "company_license";
    public static final String SP_COLUMN_COMPANY_LICENSE_TYPE = "company_license_type";

    public static final String SP_COLUMN_HX_BORROWER_STATE = "hx_borrower_state";
    public static final String SP_COLUMN_HX_LEGAL_PERSON_STATE = "hx_legal_person_state";
    public static final String SP_COLUMN_HX_CURRENT_BALANCE = "current_balance";
    public static final String SP_COLUMN_HX_LEGAL_PERSON_BALANCE = "legal_person_balance";


    public static final String SP_COLUMN_USER_BIND_JPUSH = "user_bind_jpush"; // 推送绑定结果
    public static final String SP_COLUMN_HAS_NEW_MESSAGE = "new_message"; // 是否有新消息
    public static final String SP_COLUMN_HAS_NEW_MESSAGE_COUNT = "new_message_count";
    public static final String SP_COLUMN_IGNORED_VERSION = "ignored_version"; // 忽略的版本

    public static final String SP_COLUMN_NEW_VERSION = "new_version";
    public static final String SP_COLUMN_MSG_PUSH = "msg_push";
    public static final String SP_COLUMN_NEW_VERSION_TITLE = "new_version_title";
    public static final String SP_COLUMN_NEW_VERSION_DESCRIPTION = "new_version_description";
    public static final String SP_COLUMN_NEW_VERSION_URL = "new_version_url";
    public static final String SP_COLUMN_FORCE_TO_UPDATE = "force_to_update";
    public static final String SP_COLUMN_NEED_TO_UPDATE = "need_to_update";
    public static final String SP_COLUMN_SEX = "sex";
    public static final String SP_COLUMN_INIT = "init"; // 是否是初始化状态

    public static final String SP_COLUMN_QUESTION_ID = "question_id";
    public static final String SP_COLUMN_REAL_NAME = "real_name";
    public static final String SP_COLUMN_CHAT_MESSAGE_UUID = "chat_message_uuid";

    public static final String SP_COLUMN_MAX_UNREAD_NOTICE_ID = "max_unread_notice_id"; // 最大的未读消息notice id
    public static final String SP_COLUMN_MAX_UNREAD_MESSAGE_ID = "max_unread_message_id";// 最大的未读消息 message id


    /**
     * Process-wide instance set once by initSharedPreferences; null before that.
     */
    private static SharedPreferences sDefaultSharedPreferences;

    private SpHelper() {
    }

    /**
     * Returns null if initSharedPreferences has not run yet.
     */
    public static SharedPreferences getDefaultSharedPreferences() {
        return sDefaultSharedPreferences;
    }

    /**
     * Call once before any other method. Calling it again just replaces the reference with the
     * default preferences for the given context.
     */
    public static void initSharedPreferences(Context context) {
        sDefaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * 设置x-auth-token
     */
    public static void setXAuthToken(String xAuthToken) {
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // following getXAuthToken already sees the new token.
        sDefaultSharedPreferences.edit().putString(SP_COLUMN_X_AUTH_TOKEN, xAuthToken).apply();
    }

    /**
     * 获取x-auth-token
     */
    public static String getXAuthToken() {
        // Returns "" rather than null when no token was ever stored.
        return sDefaultSharedPreferences.getString(SP_COLUMN_X_AUTH_TOKEN, "");
    }

    /**
     * 设置是否是初始化状态
     */
    public static void setInit(boolean init) {
        sDefaultSharedPreferences.edit().putBoolean(SP_COLUMN_INIT, init).apply();

    }

    public static long getUserId() {
        // The id is stored as a string. A missing value gives -1, and a stored non-numeric string
        // makes Long.parseLong throw NumberFormatException.
        String id = sDefaultSharedPreferences.getString(SP_COLUMN_USER_ID, "-1");
        return Long.parseLong(id);
    }

    public static boolean isInit() {
        // Defaults to true, so a fresh install reads as the initial state until setInit(false) is
        // stored.
        return sDefaultSharedPreferences.getBoolean(SP_COLUMN_INIT, true);
    }


    /**
     * Only when the versions differ: it keeps the keys in keySet that were already marked in the
     * old version's set. The new version's set is written and the old one removed in a single
     * commit. For example, old 24 holds {a,b,c} and keySet is {a,c,d}, so the set for the new
     * version becomes {a,c} and the 24 entry is deleted. Any existing set for the new version is
     * overwritten.
     */
    private static void updateInitializedKey(int oldVersionCode, int newVersionCode, @NonNull Set<String> keySet) {
        if (oldVersionCode != newVersionCode) {
            // A missing old set reads as empty, and the new version then gets an empty set.
            final Set<String> oldVersionSet = sDefaultSharedPreferences.getStringSet(SP_COLUMN_VERSION_INIT_PREFIX + oldVersionCode, new HashSet<String>());
            //判断老的set里面是否存在对应的key，拷贝到新的set里面
            Set<String> newVersionSet = new HashSet<>();
            for (String key : keySet) {
                if (oldVersionSet.contains(key)) {
                    newVersionSet.add(key);
                }
            }

            sDefaultSharedPreferences
                    .edit()
                    .putStringSet(SP_COLUMN_VERSION_INIT_PREFIX + newVersionCode, newVersionSet)
                    .remove(SP_COLUMN_VERSION_INIT_PREFIX + oldVersionCode)
                    .commit();
        }
    }


    /**
     * 作用，删除此版本号之前的所有缓存
     * 将最大版本号对应的数据缓存到 （currentVersionCode&keySet）中
     */
    public static void cleanUpAndUpdateInitializedKey(int currentVersionCode, @NonNull Set<String> keySet) {
        final String versionCodeSpPrefix = SP_COLUMN_VERSION_INIT_PREFIX;
        final int prefixLen = versionCodeSpPrefix.length();

        final SharedPreferences.Editor editor = sDefaultSharedPreferences.edit();
        // Removals are queued on the editor rather than made on the getAll map, so the key set
        // being iterated is not changed during the loop.
        final Map<String, ?> all = sDefaultSharedPreferences.getAll();
        final Set<String> allKeys = all.keySet();

        // Starting at 0 means only a positive suffix can become maxKey. For example, keys _23, _25
        // and _x end with _x and _23 removed, _25 kept, and maxVersion 25.
        int maxVersion = 0;
        String maxKey = null;

        //清除无用的key,只保留一份最大Set缓存
        for (String key : allKeys) {
            if (key.startsWith(versionCodeSpPrefix)) {
                final String numberStr = key.substring(prefixLen);
                try {
                    final int numberInt = Integer.parseInt(numberStr);
                    // Only the key with the largest number is kept: a smaller one, or the largest
                    // so far once a larger one turns up, is removed. A suffix of 0 or below is
                    // always removed. maxVersion ends as the largest number found.
                    if (numberInt > maxVersion) {
                        if (maxKey != null) {
                            editor.remove(maxKey);
                        }
                        maxVersion = numberInt;
                        maxKey = key;
                    } else {
                        editor.remove(key);
                    }
                } catch (NumberFormatException e) {
                    // 版本号无法解析的key直接清除
                    editor.remove(key);
                }
            }
        }

        // Committed synchronously, so the pruned state is stored before updateInitializedKey makes
        // its own edit. The kept maxKey is not removed, so its set can still be read there.
        editor.commit();

        // When no positive version key exists, nothing is carried over; the current version's set
        // is created later by setCurrentVersionKeyInitialized. If maxVersion is higher than
        // currentVersionCode, its set still moves down to the current code.
        if (maxVersion > 0) {
            //只缓存最大版本号数据，其他的都不要了
            updateInitializedKey(maxVersion, currentVersionCode, keySet);
        }

    }


    /**
     * 设置当前版本的key为初始化过了
     */
    public static void setCurrentVersionKeyInitialized(String key) {
        final int versionCode = GeneralInfoHelper.getVersionCode();
        final Set<String> initializedSet = sDefaultSharedPreferences.getStringSet(SP_COLUMN_VERSION_INIT_PREFIX + versionCode, new HashSet<String>());
        // The added key goes into a copy. The set from getStringSet is not modified in place, as
        // the SharedPreferences API requires of returned sets.
        final Set<String> tmpSet = new HashSet(initializedSet);
        // Writes only when the key is new, so repeated calls for the same key do not rewrite the
        // preference.
        if (!initializedSet.contains(key)) {
            tmpSet.add(key);
            sDefaultSharedPreferences.edit().putStringSet(SP_COLUMN_VERSION_INIT_PREFIX + versionCode, tmpSet).apply();
        }
    }

    /**
     * 检查当前版本号的key是初始化过了
     */
    public static boolean isCurrentVersionKeyInitialized(String key) {
        final int currentVersionCode = GeneralInfoHelper.getVersionCode();
        final Set<String> strings = sDefaultSharedPreferences.getStringSet(SP_COLUMN_VERSION_INIT_PREFIX + currentVersionCode, new HashSet<String>());
        // Returns false when no set exists yet for the current version code.
        return strings.contains(key);
    }

    private static void setAdd(@NonNull String key) {
        // Marks the current User in the set stored under key. The entry is md5Hex of the id as a
        // string, so the same user is added once, and commit writes synchronously.
        Set<String> list = sDefaultSharedPreferences.getStringSet(key, new HashSet<String>());
        String value = Md5Util.md5Hex(String.valueOf(User.getInstance().getId()));

        if (!list.contains(value)) {
            // 这里得出的list是一个地址
            Set<String> tmpSet = new HashSet<>(list);
            tmpSet.add(value);
            sDefaultSharedPreferences.edit().putStringSet(key, tmpSet).commit();
        }
    }

    private static boolean isSetContains(@NonNull String key) {
        Set<String> list = sDefaultSharedPreferences.getStringSet(key, new HashSet<String>());
        String value = Md5Util.md5Hex(String.valueOf(User.getInstance().getId()));
        // True only if the current User's hashed id was previously added under this key by setAdd.
        return list.contains(value);
    }

    /**
     * 设置实名认证状态
     */
    public static void setRealNameAuthenticationStatus(int realNameAuthenticationStatus) {
        sDefaultSharedPreferences.edit().putInt(SP_COLUMN_REAL_NAME_AUTHENTICATION_STATUS, realNameAuthenticationStatus).apply();
    }

    /**
     * 是否实名认证通过
     */
    public static boolean isRealNameAuthenticated() {
        // Only a stored status of 3 returns true. A missing value reads as 0 and returns false.
        return sDefaultSharedPreferences.getInt(SP_COLUMN_REAL_NAME_AUTHENTICATION_STATUS, 0) == 3;
    }

    public static Set<String> getInitializedSet(int versionCode) {
        // Returns a new empty set when nothing is stored for that version code.
        final Set<String> strings = sDefaultSharedPreferences.getStringSet(SP_COLUMN_VERSION_INIT_PREFIX + versionCode, new HashSet<String>());
        return strings;
    }

    public static void setChatMessageID(String uuid) {
        sDefaultSharedPreferences.edit().putString(SP_COLUMN_CHAT_MESSAGE_UUID, uuid).apply();
    }

    public static String getChatMessageID() {
        // Returns "" when no chat message id has been stored.
        return sDefaultSharedPreferences.getString(SP_COLUMN_CHAT_MESSAGE_UUID, "");
    }
}
