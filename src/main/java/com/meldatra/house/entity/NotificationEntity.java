/*
 * Carries the text and routing data of one push notification, travels between components as a
 * Parcelable, and can be turned into a system notification or an IntentEntity. sendNotification
 * posts the given entity or, when its version field names a newer app version, a locally built
 * upgrade entity instead, and wraps the entity's fields in an explicit broadcast to JPushReceiver
 * that fires when the notification is tapped. writeToParcel and the Parcel constructor must handle
 * the same seventeen values in the same order, because the whole entity also rides in that
 * broadcast as the ne extra.
 */
package com.meldatra.house.entity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.hack.Hack;
import com.meldatra.house.R;
import com.meldatra.house.common.AppHelper;
import com.meldatra.house.entity.app.IntentEntity;
import com.meldatra.house.receiver.JPushReceiver;
import com.meldatra.house.ui.SettingActivity;
import com.meldatra.house.utils.GeneralInfoHelper;
import com.meldatra.house.utils.NotificationHelper;

import java.util.HashMap;

public class NotificationEntity implements Parcelable {
    private String title;
    private String message;
    private String packageName;
    private String className;
    private String url;
    private String tabCode;
    private String tabSubCode;
    private String tabSubSubCode;
    private int clearable;
    ///< 0,1。
    private int needToLogin;
    private int id;
    private String channelId;
    private String version;
    private int showDialog;
    /**
     * Starts as an empty map, so a default-constructed entity parcels a non-null map; an entity
     * read from a parcel holds whatever readSerializable returned, which is null if null was
     * written.
     */
    private HashMap<String, String> param = new HashMap<String, String>();
    ///< 标ID。
    private long bidId;
    private String type;

    /**
     * Prints the Hack class on API levels below 21 and swallows any Throwable, as the other entity
     * constructors do; the Parcel constructor below skips this step.
     */
    public NotificationEntity() {
        if (Build.VERSION.SDK_INT < 21) {
            try {
                System.out.println(Hack.class);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes: eight strings, three ints, two strings, an
     * int, the serialized map, a long and a string. Adding, removing or reordering a field on one
     * side only shifts every later read and gives wrong values or an exception.
     */
    protected NotificationEntity(Parcel in) {
        title = in.readString();
        message = in.readString();
        packageName = in.readString();
        className = in.readString();
        url = in.readString();
        tabCode = in.readString();
        tabSubCode = in.readString();
        tabSubSubCode = in.readString();
        clearable = in.readInt();
        needToLogin = in.readInt();
        id = in.readInt();
        channelId = in.readString();
        version = in.readString();
        showDialog = in.readInt();
        param = (HashMap<String, String>) in.readSerializable();
        bidId = in.readLong();
        type = in.readString();
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getBidId() {
        return bidId;
    }

    public void setBidId(long bidId) {
        this.bidId = bidId;
    }

    public int getNeedToLogin() {
        return needToLogin;
    }

    public void setNeedToLogin(int needToLogin) {
        this.needToLogin = needToLogin;
    }

    public int getClearable() {
        return clearable;
    }

    public void setClearable(int clearable) {
        this.clearable = clearable;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTabCode() {
        return tabCode;
    }

    public void setTabCode(String tabCode) {
        this.tabCode = tabCode;
    }

    public String getTabSubCode() {
        return tabSubCode;
    }

    public void setTabSubCode(String tabSubCode) {
        this.tabSubCode = tabSubCode;
    }

    public String getTabSubSubCode() {
        return tabSubSubCode;
    }

    public void setTabSubSubCode(String tabSubSubCode) {
        this.tabSubSubCode = tabSubSubCode;
    }

    public HashMap<String, String> getParam() {
        return param;
    }

    public void setParam(HashMap<String, String> param) {
        this.param = param;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getShowDialog() {
        return showDialog;
    }

    public void setShowDialog(int showDialog) {
        this.showDialog = showDialog;
    }

    public static void sendNotification(Context ctx, NotificationEntity ne) {
        // Stays false when version is null or empty, so entities without a version are posted as
        // given.
        boolean hasNewVersion = false;
        String version = ne.getVersion();
        if (!TextUtils.isEmpty(version)) {
            hasNewVersion = AppHelper.hasNewVersion(GeneralInfoHelper.getVersionName(), version);
        }

        if (hasNewVersion) {
            // The replacement is built from scratch, so apart from packageName, className, title
            // and message it carries defaults: id 0, clearable 0, showDialog 0, an empty param map
            // and null url and tab codes. Upgrade notices therefore share id 0, and a new one
            // replaces one still showing.
            ne = makeUpgradeNotificationEntity(ctx);
        }

        // The explicit component delivers the tap broadcast to JPushReceiver in this app's
        // package; the action and a package-name category are set on the intent as well.
        Intent intentClicked = new Intent(JPushReceiver.ACTION_ON_CLICK);
        intentClicked.setComponent(new ComponentName(GeneralInfoHelper.getPackageName(), JPushReceiver.class.getName()));
        intentClicked.addCategory(GeneralInfoHelper.getPackageName());
        intentClicked.putExtra("url", ne.url);
        // The param map goes under url_param and the whole entity again under ne, so the receiver
        // can read either the single extras or the complete parcelled entity.
        intentClicked.putExtra("url_param", ne.param);
        intentClicked.putExtra("tabCode", ne.tabCode);
        intentClicked.putExtra("tabSubCode", ne.tabSubCode);
        intentClicked.putExtra("tabSubSubCode", ne.tabSubSubCode);
        intentClicked.putExtra("show_dialog", ne.showDialog);
        intentClicked.putExtra("msg", ne.message);
        intentClicked.putExtra("title", ne.title);
        intentClicked.putExtra("ne", ne);

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle
                .setBigContentTitle(ne.title)
                .bigText(ne.message);

        // clearable == 1 makes the notification ongoing; any other value leaves it dismissible.
        // The PendingIntent's request code is the notification id, since intent equality ignores
        // extras: FLAG_CANCEL_CURRENT then only replaces the tap intent of the notification this
        // one replaces, and other notifications keep theirs.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "web_site")
                .setOngoing(ne.clearable == 1)
                .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_launcher))
                .setTicker(ne.title)
                .setContentTitle(ne.title)
                .setContentText(ne.message)
                .setStyle(bigTextStyle)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(PendingIntent.getBroadcast(ctx, ne.id, intentClicked, PendingIntent.FLAG_CANCEL_CURRENT));
        // Small icon and visibility are set through NotificationHelper; VISIBILITY_PUBLIC is the
        // level that shows full content on the lock screen.
        NotificationHelper.setSmallIcon(builder);
        NotificationHelper.setVisibility(builder, Notification.VISIBILITY_PUBLIC);
        Notification notification = builder.build();
        // Posting under ne.id replaces any notification from this app still showing with the same
        // id, so notices need distinct ids to appear side by side.
        nm.notify(ne.id, notification);
    }

    /**
     * Builds the entity shown when a newer version exists: it targets SettingActivity in this
     * package, has a fixed title, and takes its message from a string resource filled with the
     * application label, which is what ctx is needed for.
     */
    private static NotificationEntity makeUpgradeNotificationEntity(Context ctx) {
        NotificationEntity ne = new NotificationEntity();
        ne.packageName = GeneralInfoHelper.getPackageName();
        ne.className = SettingActivity.class.getName();
        ne.title = "升级提示";
        ne.message = ctx.getString(R.string.msg_push_upgrade_reminder_msg, GeneralInfoHelper.getApplicationLabel());
        return ne;
    }

    /**
     * Copies the navigation fields into an IntentEntity and turns needToLogin into a boolean, 1
     * giving true and 0 or any other value false. message, id, clearable, channelId, showDialog,
     * param, bidId and type are not copied.
     */
    public static IntentEntity toIntentEntity(NotificationEntity notificationEntity) {
        IntentEntity intentEntity = new IntentEntity();
        intentEntity.setPackageName(notificationEntity.getPackageName());
        intentEntity.setClassName(notificationEntity.getClassName());
        intentEntity.setTitle(notificationEntity.getTitle());
        intentEntity.setUrl(notificationEntity.getUrl());
        intentEntity.setVersion(notificationEntity.getVersion());
        intentEntity.setNeedLogin(notificationEntity.getNeedToLogin() == 1 ? true : false);
        intentEntity.setTabCode(notificationEntity.getTabCode());
        intentEntity.setTabSubCode(notificationEntity.getTabSubCode());
        intentEntity.setTabSubSubCode(notificationEntity.getTabSubSubCode());
        return intentEntity;
    }

    @Override
    public String toString() {
        return "NotificationEntity{" +
                "title='" + title + '\'' +
                ", message='" + message + '\'' +
                ", packageName='" + packageName + '\'' +
                ", className='" + className + '\'' +
                ", url='" + url + '\'' +
                ", tabCode='" + tabCode + '\'' +
                ", tabSubCode='" + tabSubCode + '\'' +
                ", tabSubSubCode='" + tabSubSubCode + '\'' +
                ", clearable=" + clearable +
                ", needToLogin=" + needToLogin +
                ", id=" + id +
                ", channelId='" + channelId + '\'' +
                ", version='" + version + '\'' +
                ", showDialog=" + showDialog +
                ", param=" + param +
                ", bidId=" + bidId +
                ", type='" + type + '\'' +
                '}';
    }

    /**
     * The instance initializer runs the API-level check once, when CREATOR is created during class
     * initialization; createFromParcel delegates to the Parcel constructor.
     */
    public static final Creator<NotificationEntity> CREATOR = new Creator<NotificationEntity>() {
        {
            if (Build.VERSION.SDK_INT < 21) {
                try {
                    System.out.println(Hack.class);
                } catch (Throwable e) {
                }
            }
        }

        @Override
        public NotificationEntity createFromParcel(Parcel in) {
            return new NotificationEntity(in);
        }

        @Override
        public NotificationEntity[] newArray(int size) {
            return new NotificationEntity[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds no file descriptors, only strings, numbers and a
        // serialized map.
        return 0;
    }

    /**
     * Has to stay in step with the Parcel constructor; flags is not consulted, and param is
     * written through Java serialization with writeSerializable.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(packageName);
        dest.writeString(className);
        dest.writeString(url);
        dest.writeString(tabCode);
        dest.writeString(tabSubCode);
        dest.writeString(tabSubSubCode);
        dest.writeInt(clearable);
        dest.writeInt(needToLogin);
        dest.writeInt(id);
        dest.writeString(channelId);
        dest.writeString(version);
        dest.writeInt(showDialog);
        dest.writeSerializable(param);
        dest.writeLong(bidId);
        dest.writeString(type);
    }

}
