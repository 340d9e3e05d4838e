/*
 * Lets the user add photos to a grid and uploads each one not yet marked SUCCESS to a server, one
 * after another, then opens ResultQueryActivity once every image has succeeded. onActivityResult
 * passes picked or captured URIs to ImageAdapter, which holds the ImageUpload list. upload builds
 * one Observable per pending image with makeImageUpload and subscribes to them in order. Each
 * upload updates its ImageUpload state and progress and redraws the cell, and the queryId returned
 * by one upload is sent with the next. mObserver is set while a batch runs, which blocks a second
 * batch until onUploadError clears it.
 */
package com.meldatra.house.ui.assessment;

import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.meldatra.house.R;
import com.meldatra.house.entity.ImageUpload;
import com.meldatra.house.net.MultipartFile;
import com.meldatra.house.net.NetRequest;
import com.meldatra.house.net.ProgressResult;
import com.meldatra.house.net.function.BusinessFunction;
import com.meldatra.house.net.function.ParserFunction;
import com.meldatra.house.net.observer.BaseObserver;
import com.meldatra.house.ui.CommonBaseActivity;
import com.meldatra.house.utils.IOUtil;
import com.meldatra.house.utils.ToastBuilder;
import com.meldatra.house.widget.HintDialogBuilder;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

public class UploadAssessmentActivity extends CommonBaseActivity implements View.OnClickListener {

    private static final String TAG = UploadAssessmentActivity.class.getSimpleName();

    /**
     * Source of the camera photo URI after REQUEST_TAKE_PHOTO, because the camera result intent is
     * not read.
     */
    private PhotoSelectionDialogWrapper mDialog;

    private GridView mGridView;

    private ImageAdapter mImageAdapter;

    private Button mUploadButton;

    /**
     * Set by upload and cleared only by onUploadError; while it is non-null, further upload clicks
     * are ignored.
     */
    private BaseObserver mObserver;

    /**
     * Null until a response carries data.queryId; before that an empty string is sent. Each later
     * request reads the latest value, so all images of one batch share the id.
     */
    private String mQueryId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_assessment);

        mDialog = new PhotoSelectionDialogWrapper(this);

        mGridView = findViewById(R.id.gridView);
        if (savedInstanceState == null) {
            // A fresh start gives the adapter no initial images.
            mImageAdapter = new ImageAdapter(mGridView, 2, null);
        } else {
            // The restored list is read under the key "list", so the adapter's onSaveInstanceState
            // must store it under the same key.
            ArrayList<ImageUpload> data = savedInstanceState.getParcelableArrayList("list");
            mImageAdapter = new ImageAdapter(mGridView, 2, data);
        }
        mGridView.setAdapter(mImageAdapter);
        // The adapter handles both the cell data and the cell clicks.
        mGridView.setOnItemClickListener(mImageAdapter);

        mUploadButton = findViewById(R.id.upload);
        mUploadButton.setOnClickListener(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Toolbar navigation goes through back() so that it asks for confirmation, just like the
        // system back key.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        setTitle("上传房本");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (PhotoSelectionDialogWrapper.REQUEST_SELECT_PHOTO == requestCode) {
            if (resultCode == android.app.Activity.RESULT_OK) {
                // Several pictures come as ClipData; a single one may come solely in getData().
                if (data == null || data.getClipData() == null) {
                    if (data != null && data.getData() != null) {
                        // A single picked image is wrapped as a one-element array so addPhotos
                        // gets the same input shape.
                        mImageAdapter.addPhotos(new Uri[]{data.getData()});
                    }
                    return;
                }
                ClipData clipData = data.getClipData();
                int itemCount = clipData.getItemCount();
                // One slot per clip item, so three selected photos give an array of length 3.
                Uri[] uris = new Uri[itemCount];
                for (int i = 0; i < itemCount; i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    Uri uri = item.getUri();
                    uris[i] = uri;
                }
                mImageAdapter.addPhotos(uris);
            }
        } else if (PhotoSelectionDialogWrapper.REQUEST_TAKE_PHOTO == requestCode) {
            if (resultCode == android.app.Activity.RESULT_OK) {
                // The URI comes from the dialog that started the camera; a null value adds
                // nothing.
                Uri photoUri = mDialog.getTokenPhotoUri();
                if (photoUri != null) {
                    Uri[] uris = new Uri[1];
                    uris[0] = photoUri;
                    mImageAdapter.addPhotos(uris);
                }
            }
        }
    }

    /**
     * A second call while a batch is running does nothing, and an empty list only shows a toast.
     */
    private void upload() {
        if (mObserver != null) {
            return;
        }

        List<ImageUpload> imageUploadList = mImageAdapter.getImageUploadList();
        int size = imageUploadList.size();
        if (size == 0) {
            new ToastBuilder("请先添加图片").show();
            return;
        }

        List<Observable<String>> observables = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            ImageUpload imageUpload = imageUploadList.get(i);
            // Images uploaded in an earlier batch are skipped, so a retry resends only failed or
            // newly added ones; i remains the position in the full list.
            if (imageUpload.getState() == ImageUpload.ImageState.SUCCESS) {
                continue;
            }

            Observable<String> observable = makeImageUpload(imageUpload, i);
            // If any file cannot be found, the whole batch stops before views are disabled;
            // mObserver stays null, so the user can press again.
            if (observable == null) {
                return;
            }
            observables.add(observable);
        }

        // Editing is locked while uploads run, so the list cannot change under the running batch.
        mImageAdapter.disableViews();
        mUploadButton.setEnabled(false);

        // Uploads run one after another; errors are delivered only after all of them finished
        mObserver = Observable.concatDelayError(observables)
                .subscribeWith(new BaseObserver(mObservers) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();

                        // Success is judged by state, not by errors: a reply with a non-zero error
                        // code marks ERROR but still completes. Any image not in SUCCESS therefore
                        // leads to the failure dialog. If every image was already SUCCESS, the
                        // list of observables is empty, the stream completes at once, and the code
                        // goes straight to the result screen.
                        List<ImageUpload> imageUploadList = mImageAdapter.getImageUploadList();
                        for (ImageUpload imageUpload : imageUploadList) {
                            if (imageUpload.getState() == ImageUpload.ImageState.SUCCESS) {
                                continue;
                            }

                            onUploadError();
                            return;
                        }
                        // This screen is closed and the result screen started in its place.
                        finish();
                        startActivity(new Intent(UploadAssessmentActivity.this, ResultQueryActivity.class));
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Reached only after every queued image has run, because errors are
                        // delayed.
                        onUploadError();
                    }
                });
    }

    private void onUploadError() {
        // Clearing mObserver and re-enabling views lets the user delete or re-add images and press
        // upload again.
        mObserver = null;
        mImageAdapter.enableViews();
        mUploadButton.setEnabled(true);
        new HintDialogBuilder(UploadAssessmentActivity.this)
                .setTitle("图片上传失败")
                .setMessage("部分图片上传失败，可删除图片重新添加上传，或继续“上传并询价”")
                .setPositiveButton(R.string.known, null)
                .show();
    }

    /**
     * Returns null after a toast when the URI has no path or the file is missing. Otherwise the
     * request is built inside flatMap, so the state reset, the mQueryId read and the request
     * creation happen only when concat subscribes to this image. That way each image picks up the
     * queryId set by the image before it.
     */
    public Observable<String> makeImageUpload(final ImageUpload imageUpload, final int index) {
        String path = IOUtil.getPathByUri(UploadAssessmentActivity.this, imageUpload.getUri());
        if (path == null) {
            new ToastBuilder("图片不存在: " + imageUpload.getUri()).show();
            return null;
        }

        final File imageFile = new File(path);
        if (!imageFile.exists()) {
            new ToastBuilder("图片不存在: " + path).show();
            return null;
        }

        final MultipartFile multipartFile = new MultipartFile("file", imageFile.getName(), "image/*", imageFile);

        return Observable.just("1")
                .flatMap(new Function<String, Observable<ProgressResult<Response>>>() {
                    @Override
                    public Observable<ProgressResult<Response>> apply(String prod) throws Exception {
                        // The cell is set to 0 and UPLOADING just before the request is built, so
                        // a retried image starts from empty.
                        imageUpload.setProgress(0.0f);
                        imageUpload.setState(ImageUpload.ImageState.UPLOADING);
                        mImageAdapter.updateVisibleView(imageUpload);
                        return NetRequest.create("https://www.upload-service.example/app/ajax/account/xz/upload",
                                new TypeReference<JSONObject>() {})
                                .addParameter("queryId", mQueryId == null ? "" : mQueryId)
                                .addMultipart("file", multipartFile)
                                .build();
                    }
                })
                .doOnNext(new Consumer<ProgressResult<Response>>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull ProgressResult<Response> responseProgressResult) throws Exception {
                        ProgressResult.NetStatus netStatus = responseProgressResult.getType();
                        // OVER only means the transfer finished. onSuccess or doOnError below can
                        // still set ERROR.
                        if (netStatus == ProgressResult.NetStatus.OVER) {
                            imageUpload.setProgress(1f);
                            imageUpload.setState(ImageUpload.ImageState.SUCCESS);
                            Log.d(TAG, "progress: " + "done");
                        } else {
                            // Bytes sent divided by content length, truncated to two decimals:
                            // 1234 of 5000 bytes gives 0.24.
                            float progress = new BigDecimal(responseProgressResult.getBytes())
                                    .divide(new BigDecimal(responseProgressResult.getContentLength()), 2, BigDecimal.ROUND_DOWN)
                                    .floatValue();
                            Log.d(TAG, "progress: " + progress);
                            imageUpload.setProgress(progress);
                            imageUpload.setState(ImageUpload.ImageState.UPLOADING);
                        }

                        mImageAdapter.updateVisibleView(imageUpload);
                    }
                })
                .compose(new ParserFunction<>())
                .map(new BusinessFunction<JSONObject, String>() {
                    @Override
                    public String onSuccess(JSONObject httpResult) {
                        // A zero error code counts as success and stores data.queryId when it is
                        // present. A non-zero code marks this image ERROR without throwing, so the
                        // stream still completes.
                        if (getErrorCode() == 0) {
                            if (httpResult != null && httpResult.getJSONObject("data") != null) {
                                mQueryId = httpResult.getJSONObject("data").getString("queryId");
                            }
                            new ToastBuilder("图片index: " + (index + 1) + "上传成功: " + imageFile.getAbsolutePath()).show();
                        } else {
                            imageUpload.setState(ImageUpload.ImageState.ERROR);
                            mImageAdapter.updateVisibleView(imageUpload);
                            new ToastBuilder("图片index: " + (index + 1) + "上传失败: " + imageFile.getAbsolutePath()).show();
                        }
                        // Emits the current queryId, or an empty string while none has been
                        // received.
                        return mQueryId == null ? "" : mQueryId;
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Sits after the parser, so it sees request, doOnNext, parser and onSuccess
                        // failures. concatDelayError still goes on with the next image.
                        imageUpload.setState(ImageUpload.ImageState.ERROR);
                        mImageAdapter.updateVisibleView(imageUpload);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Only the upload button is routed here.
        switch (v.getId()) {
            case R.id.upload:
                upload();
                break;
        }
    }

    /**
     * Disposes the running batch, if there is one, so no more uploads start after the user gives
     * up.
     */
    private void cancel() {
        if (mObserver != null) {
            mObserver.dispose();
        }
    }

    public void back() {
        new HintDialogBuilder(UploadAssessmentActivity.this)
                .setMessage("您确认要放弃上传吗？")
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton("确认放弃", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancel();
                        // With fragments on the back stack, only the top one is popped; otherwise
                        // the activity closes.
                        int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
                        if (backStackEntryCount == 0) {
                            finish();
                        } else {
                            getSupportFragmentManager().popBackStack();
                        }
                    }
                })
                .show();
    }

    @Override
    public void onBackPressed() {
        back();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The adapter writes its image list into outState, and onCreate reads it back under
        // "list".
        mImageAdapter.onSaveInstanceState(outState);
    }

    public void showSelectionDialog() {
        // Results of this dialog arrive in onActivityResult under the two request codes.
        mDialog.show();
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
