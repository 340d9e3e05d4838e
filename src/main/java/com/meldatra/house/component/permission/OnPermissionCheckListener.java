package com.meldatra.house.component.permission;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

/**
 * Callbacks for one request code. makeHintDialog must return a dialog, because PermissionProcessor
 * calls show() on it directly.
 */
public interface OnPermissionCheckListener {
    /**
     * 当权限已经授权的时候
     *
     * @param activity Activity
     * @param reqCode  请求码
     */
    void onPermissionGranted(Activity activity, int reqCode);

    /**
     * 当权限未授权？提示弹框
     *
     * @param activity Activity
     * @param reqCode  请求码
     * @return 提示弹框
     */
    AlertDialog makeHintDialog(Activity activity, int reqCode);

    /**
     * 当权限已拒绝
     *
     * @param activity Activity
     * @param reqCode  请求码
     */
    void onPermissionDenied(Activity activity, int reqCode);

}
