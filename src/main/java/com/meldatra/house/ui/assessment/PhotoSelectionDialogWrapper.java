/*
 * Shows a bottom sheet offering camera, gallery or cancel, and turns the choice into
 * startActivityForResult calls on the given activity with REQUEST_SELECT_PHOTO or
 * REQUEST_TAKE_PHOTO, so the results arrive in that activity's onActivityResult. The camera choice
 * first goes through PermissionProcessor. When permission is granted, a new MediaStore image entry
 * is inserted and its URI is passed as the capture output; after the camera returns, the activity
 * reads that URI with getTokenPhotoUri. When permission is denied, a dialog offers to open the
 * app's system settings page.
 */
package com.meldatra.house.ui.assessment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.meldatra.house.R;
import com.meldatra.house.component.permission.OnPermissionCheckListener;
import com.meldatra.house.component.permission.PermissionProcessor;

public class PhotoSelectionDialogWrapper implements View.OnClickListener, OnPermissionCheckListener {

    /**
     * REQUEST_TAKE_PHOTO is also passed as the permission request code for the camera.
     */
    public static final int REQUEST_SELECT_PHOTO = 1;
    public static final int REQUEST_TAKE_PHOTO = 2;

    private AlertDialog mHintDialog;
    /**
     * Set only by takePhoto, so it holds the latest capture target and stays null until the first
     * camera launch.
     */
    private Uri mTokenPhotoUri;
    private Activity mActivity;
    private BottomSheetDialog mFindPhotoDialog;

    public PhotoSelectionDialogWrapper(Activity activity) {
        mActivity = activity;

        mFindPhotoDialog = new BottomSheetDialog(activity);
        mFindPhotoDialog.setCanceledOnTouchOutside(true);
        mFindPhotoDialog.setContentView(R.layout.dialog_find_photo);

        mFindPhotoDialog.findViewById(R.id.camera).setOnClickListener(this);
        mFindPhotoDialog.findViewById(R.id.gallery).setOnClickListener(this);
        mFindPhotoDialog.findViewById(R.id.cancel).setOnClickListener(this);
    }

    /**
     * EXTRA_ALLOW_MULTIPLE lets the picker return several images in one result.
     */
    private void selectPhoto() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setAction(Intent.ACTION_PICK);
        mActivity.startActivityForResult(Intent.createChooser(intent, "选择图片"), REQUEST_SELECT_PHOTO);
    }

    /**
     * The MediaStore entry is created before the camera starts so the camera has a URI to write
     * the photo into.
     */
    private void takePhoto() {
        //启动相机程序
        mTokenPhotoUri = createImageUri(mActivity);
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mTokenPhotoUri);
        mActivity.startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    /**
     * The timestamp keeps the titles and display names of successive shots distinct.
     */
    private static Uri createImageUri(Context context) {
        String imageName = "takePhoto" + System.currentTimeMillis();
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Images.Media.TITLE, imageName);
        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, imageName + ".jpeg");
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
    }

    public Uri getTokenPhotoUri() {
        return mTokenPhotoUri;
    }

    public void show() {
        mFindPhotoDialog.show();
    }

    /**
     * The sheet is dismissed after any button, including cancel, which falls to the default
     * branch; the camera path continues in the permission callbacks.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gallery:
                selectPhoto();
                break;
            case R.id.camera:
                // check permission
                PermissionProcessor.getInstance()
                        .permissionRequest(mActivity, REQUEST_TAKE_PHOTO, this);
                break;
            default:break;
        }

        mFindPhotoDialog.dismiss();
    }

    /**
     * The request code is ignored because only the camera asks for a permission here.
     */
    @Override
    public void onPermissionGranted(Activity activity, int request) {
        takePhoto();
    }

    @Override
    public void onPermissionDenied(Activity activity, int request) {
        makeHintDialog(activity, request).show();
    }

    /**
     * Built once and cached, so later denials reuse the same dialog; it is not cancelable, so the
     * user must choose a button.
     */
    @Override
    public AlertDialog makeHintDialog(final Activity activity, final int request) {
        if (mHintDialog == null) {
            mHintDialog = new AlertDialog.Builder(activity)
                    .setMessage("请授权" + activity.getResources()
                            .getString(R.string.app_name) + "APP相机的权限。打开“设置”-“权限”，进行授权。")
                    .setCancelable(false)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.set_permission, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Opens this app's details page in the system settings, where the
                            // camera permission can be granted.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", activity.getPackageName(), null));
                            activity.startActivity(intent);
                        }
                    })
                    .show();
        }

        return mHintDialog;
    }
}
