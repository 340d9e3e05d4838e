/*
 * Drives runtime permission requests keyed by request code. permissionRequest looks up the
 * permission group for a code in PermissionSparseArray and records the caller's listener under
 * that code. It then either reports an immediate grant, shows the listener's hint dialog, or asks
 * the system. The activity must forward its permission result to onRequestPermissionsResult, which
 * finds the listener by the same code and reports a grant or a denial. The single, eagerly created
 * instance holds the listener map for the whole process, and entries stay until
 * removeOnPermissionCheckListener is called.
 */
package com.meldatra.house.component.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

public class PermissionProcessor {


    private static final String TAG = PermissionProcessor.class.getSimpleName();
    private Map<Integer, OnPermissionCheckListener> mOnPermissionCheckListeners;
    private static PermissionProcessor sProcessor = new PermissionProcessor();

    private PermissionProcessor() {
        mOnPermissionCheckListeners = new HashMap<>();
    }

    public static PermissionProcessor getInstance() {
        return sProcessor;
    }

    public void removeOnPermissionCheckListener(int reqCode) {
        mOnPermissionCheckListeners.remove(reqCode);
    }

    /**
     * Returns the map itself rather than a copy, so changes made by callers affect later lookups.
     */
    public Map<Integer, OnPermissionCheckListener> getPermissionCheckListeners() {
        return mOnPermissionCheckListeners;
    }

    /**
     * 权限请求，先检测权限，如果有权限的话，执行,如果没有权限的话
     * 再次检测，是否需要提示框提示，如果需要提示框的话，提示，如果不需要
     * 直接请求授权
     *
     * @param activity 权限请求页面
     * @param reqCode  请求码
     * @param listener 回调结果
     */
    public void permissionRequest(Activity activity, int reqCode, OnPermissionCheckListener listener) {
        String[] permissions = PermissionSparseArray.getInstance().get(reqCode);
        // Codes without a permission group return here before the listener is stored, so no
        // callback ever fires for them.
        if (permissions == null || permissions.length == 0) {
            return;
        }
        // Stored before branching because the system result arrives later with only the code. A
        // second request with the same code replaces the earlier listener.
        mOnPermissionCheckListeners.put(reqCode, listener);
        if (checkPermission(activity, permissions)) {
            //已经授权
            listener.onPermissionGranted(activity, reqCode);
        } else if (shouldShowRequestPermissionRationale(activity, permissions)) {
            //未授权,需要提示框提示?
            listener.makeHintDialog(activity, reqCode).show();
        } else {
            //未授权，不需要展示提示框提示,直接进行授权申请
            ActivityCompat.requestPermissions(activity, permissions, reqCode);
        }
    }

    /**
     * 判断权限集合
     * permissions 权限数组
     * 返回值为true： 需要申请的 所有权限都已经通过
     * 返回值为false : 只要有一项未通过就返回false
     */
    private boolean checkPermission(Activity activity, String[] permissions) {
        boolean isAllGranted = true;
        for (String permission : permissions) {
            isAllGranted = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
            if (!isAllGranted) {
                return isAllGranted;
            }
        }
        return isAllGranted;
    }


    /**
     * 返回true表示需要弹框提示
     * 返回false表示不用弹框提示，直接去请求权限
     */
    private boolean shouldShowRequestPermissionRationale(Activity activity, String[] permissions) {
        boolean shouldShow = false;
        for (String permission : permissions) {
            // Becomes true as soon as any one permission in the group wants a rationale, so a
            // single such permission is enough to show the dialog.
            shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            if (shouldShow) {
                break;
            }
        }
        return shouldShow;
    }

    /**
     * 权限请求回调
     *
     * @param requestCode  请求码
     * @param grantResults 申请结果
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, int[] grantResults) {
        // Expects a listener registered by permissionRequest for this code.
        OnPermissionCheckListener listener = mOnPermissionCheckListeners.get(requestCode);
        // An empty grantResults array (the request was cancelled) grants nothing.
        boolean isAllGranted = grantResults.length > 0;
        // Stops at the first denied result.
        for (int grantResult : grantResults) {
            // Example: results GRANTED then DENIED stay true after the first, turn false on the
            // second, and lead to onPermissionDenied.
            isAllGranted = isAllGranted && (grantResult == PackageManager.PERMISSION_GRANTED);
            if (!isAllGranted) {
                break;
            }
        }
        if (isAllGranted) {
            // 已经允许该权限
            listener.onPermissionGranted(activity, requestCode);
        } else {
            //拒绝后的操作
            listener.onPermissionDenied(activity, requestCode);
        }
    }


}
