/*
 * Singleton table from request codes to the permission groups they request. The same codes serve
 * as map keys in PermissionProcessor and as the request codes passed to the system. It is filled
 * once, in the private constructor.
 */
package com.meldatra.house.component.permission;

import android.Manifest;
import android.util.SparseArray;

public class PermissionSparseArray extends SparseArray<String[]> {

    private static PermissionSparseArray sPermissionArray = new PermissionSparseArray();

    public static final int STORAGE = 1; //sdcard权限
    public static final int CAMERA = 2;


    private PermissionSparseArray() {

        String[] storageArray = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
        };
        put(STORAGE, storageArray);

        String[] cameraArray = {
                Manifest.permission.CAMERA,
        };
        put(CAMERA, cameraArray);
    }

    public static PermissionSparseArray getInstance() {
        return sPermissionArray;
    }
}
