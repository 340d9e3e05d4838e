/*
 * Maps a popup type key to a concrete Popup and to the activity class names allowed to show it;
 * PopupManager consults both when picking the next popup.
 */
package com.meldatra.house.component.popup;

import android.app.Activity;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * <p>弹窗构造工厂</p>
 */

public class PopupFactory {

    static Popup makePopup(Activity activity, Object entity, @NonNull String key) {
        switch (key) {
            default:
                return null;
        }
    }

    /**
     * 获取该类弹窗的白名单
     *
     * @param key 弹窗唯一键
     * @return className
     */
    static List<String> getWhitelist(@NonNull String key) {
        List<String> list = new ArrayList<>();

        switch (key) {
            default:
                break;
        }

        // Never null; an empty list means no activity qualifies, so PopupManager skips that entry
        // and it stays queued.
        return list;
    }
}
