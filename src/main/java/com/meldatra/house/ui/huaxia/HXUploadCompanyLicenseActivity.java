/*
 * Collects two document photos, a business license and the legal person's ID card, each in its own
 * grid adapter, from the album or the camera. Uploads them one after another to a recognition
 * endpoint and stores the company and person fields it returns. On success it opens
 * HXOpenAccountActivity with those fields. On failure or after the 30-second timer it opens the
 * same screen without them. mSelectedPicType decides which grid a picked photo joins, and a
 * non-null mObserver marks an upload in progress.
 */
package com.meldatra.house.ui.huaxia;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.meldatra.house.R;
import com.meldatra.house.entity.ImageUpload;
import com.meldatra.house.entity.user.User;
import com.meldatra.house.net.MultipartFile;
import com.meldatra.house.net.NetRequest;
import com.meldatra.house.net.ProgressResult;
import com.meldatra.house.net.function.BusinessFunction;
import com.meldatra.house.net.function.ParserFunction;
import com.meldatra.house.net.observer.BaseObserver;
import com.meldatra.house.net.observer.DialogFragmentObserver;
import com.meldatra.house.ui.CommonBaseActivity;
import com.meldatra.house.ui.assessment.PhotoSelectionDialogWrapper;
import com.meldatra.house.utils.IOUtil;
import com.meldatra.house.utils.ToastBuilder;
import com.meldatra.house.widget.HintDialogBuilder;

import io.reactivex.Observable;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

/**
 * 上传营业执照和法人身份证
 */

public class HXUploadCompanyLicenseActivity extends CommonBaseActivity implements View.OnClickListener {

  /**
   * These values are both the adapters' picture types and the index that makeImageUpload uses to
   * choose the grid and the request type.
   */
  public static final int TYPE_COMPANY_LICENSE = 0;
  public static final int TYPE_CARD_ID = 1;

  private static final String TAG = HXUploadCompanyLicenseActivity.class.getSimpleName();
  /**
   * Size in megabytes. checkPicSize multiplies it by 1024 * 1024.
   */
  private static final int MAX_IMAGE_SIZE = 10; //照片上传最大 10M

  private Button mUploadButton;
  private ImageAdapter mLicenseAdapter;  //营业执照
  private ImageAdapter mCardIdAdapter;  //法人身份证

  /**
   * Set through setPicType before the picker opens, and read when the photo comes back.
   */
  private int mSelectedPicType; // 当前选择的图片类型
  private PhotoSelectionDialogWrapper mDialog;
  /**
   * Holds the license entry first and then the ID-card entry, so each list position equals the
   * TYPE constant of its grid.
   */
  private List<ImageUpload> mImageUploadList = new ArrayList<>();
  /**
   * Non-null only while an upload runs. upload() uses it as a guard against a second start.
   */
  private BaseObserver mObserver;

  /**
   * These fields are filled by the recognition responses in makeImageUpload and passed on in
   * onComplete.
   */
  private String mCompanyName;
  private String mCompanyLicense;
  private String mCompanyPersonName;
  private String mPersonName;
  private String mPersonId;

  @Override
  protected String getTag() {
    return TAG;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_hx_upload_company_license);

    findViewById(R.id.write_info_btn).setOnClickListener(this);

    mDialog = new PhotoSelectionDialogWrapper(this);

    GridView licenseGridView = (GridView) findViewById(R.id.license_grid_view);
    GridView cardIdGridView = (GridView) findViewById(R.id.card_id_grid_view);

    // On recreation the grids are rebuilt from the lists that onSaveInstanceState stored under the
    // same keys.
    if (savedInstanceState == null) {
      mLicenseAdapter = new ImageAdapter(licenseGridView, 1, null);
      mCardIdAdapter = new ImageAdapter(cardIdGridView, 1, null);
    } else {// 屏幕旋转等恢复视图
      ArrayList<ImageUpload> license = savedInstanceState.getParcelableArrayList("license");
      ArrayList<ImageUpload> cardId = savedInstanceState.getParcelableArrayList("card_id");

      mLicenseAdapter = new ImageAdapter(licenseGridView, 1, license);
      mCardIdAdapter = new ImageAdapter(cardIdGridView, 1, cardId);
    }

    mLicenseAdapter.setPicType(TYPE_COMPANY_LICENSE);
    mCardIdAdapter.setPicType(TYPE_CARD_ID);

    licenseGridView.setAdapter(mLicenseAdapter);
    cardIdGridView.setAdapter(mCardIdAdapter);

    // Each adapter is also the grid's click listener.
    licenseGridView.setOnItemClickListener(mLicenseAdapter);
    cardIdGridView.setOnItemClickListener(mCardIdAdapter);

    mUploadButton = (Button) findViewById(R.id.upload);
    mUploadButton.setOnClickListener(this);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        back();
      }
    });
    setTitle("上传证件");
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // REQUEST_SELECT_PHOTO is the album picker. REQUEST_TAKE_PHOTO is the camera, whose output URI
    // is held by the dialog rather than returned in data.
    if (PhotoSelectionDialogWrapper.REQUEST_SELECT_PHOTO == requestCode && Activity.RESULT_OK == resultCode) {
      if (data != null) {
        showPicFromAlbum(data);
      }
    } else if (PhotoSelectionDialogWrapper.REQUEST_TAKE_PHOTO == requestCode && Activity.RESULT_OK == resultCode
            && mDialog.getTokenPhotoUri() != null) {
      // The camera photo is wrapped in a one-element array so it passes the same checkPicSize
      // rules as album picks.
      Uri[] uris = new Uri[]{mDialog.getTokenPhotoUri()};
      if (checkPicSize(uris)) {
        if (mSelectedPicType == TYPE_COMPANY_LICENSE) {
          mLicenseAdapter.addPhotos(uris);
        } else {
          mCardIdAdapter.addPhotos(uris);
        }
      }
    }
    // This runs after every result, cancelled ones included, so the button is enabled only when
    // both grids hold a photo.
    setUploadButtonEnabled();
  }

  //展示选择的图片
  private void showPicFromAlbum(Intent data) {
    Uri[] uris = null;
    if (data.getData() != null) {  // 选择多张照片时data.getData()为null，此时需要分析ClipData
      uris = new Uri[]{data.getData()};
    } else if (data.getClipData() != null) {
      ClipData clipData = data.getClipData();
      int itemCount = clipData.getItemCount();
      uris = new Uri[itemCount];
      for (int i = 0; i < itemCount; i++) {
        ClipData.Item item = clipData.getItemAt(i);
        uris[i] = item.getUri();
      }
    }
    if (checkPicSize(uris)) {
      if (mSelectedPicType == TYPE_COMPANY_LICENSE) {
        mLicenseAdapter.addPhotos(uris);
      } else {
        mCardIdAdapter.addPhotos(uris);
      }
    }
  }

  //检查照片大小
  private boolean checkPicSize(Uri[] uris) {
    // Null means the album result had neither data nor clip data. Nothing is added and no toast is
    // shown.
    if (uris == null) {
      return false;
    }
    // A multi-select from the album gives several URIs. They are all rejected, so each grid only
    // ever receives one photo at a time.
    if (uris.length != 1) {
      new ToastBuilder("请选择一张照片").show();
      return false;
    }

    String path = IOUtil.getPathByUri(this, uris[0]);
    if (TextUtils.isEmpty(path)) {
      new ToastBuilder("无效的文件，请重新选择").show();
      return false;
    }
    File file = new File(path);
    // The limit is 10 * 1024 * 1024 = 10,485,760 bytes. A file of 10,485,761 bytes is rejected.
    if (file.length() > MAX_IMAGE_SIZE * 1024 * 1024) {
      new ToastBuilder("上传照片需在" + MAX_IMAGE_SIZE + "M以内，请重新选择").show();
      return false;
    }
    return true;
  }

  private void upload() {
    // Repeat taps while an upload runs are ignored.
    if (mObserver != null) {
      return;
    }
    // The list is rebuilt on each attempt so that onComplete checks the same objects that were
    // uploaded.
    mImageUploadList.clear();
    mImageUploadList.addAll(mLicenseAdapter.getImageUploadList());
    mImageUploadList.addAll(mCardIdAdapter.getImageUploadList());
    int count = mImageUploadList.size();
    if (count != 2) {
      new ToastBuilder("请先添加图片").show();
      return;
    }

    List<Observable<Integer>> observables = new ArrayList<>(count);
    for (int i = 0; i < count; i++) {
      ImageUpload imageUpload = mImageUploadList.get(i);
      // Images already marked SUCCESS are not sent again on a retry.
      if (imageUpload.getState() != ImageUpload.ImageState.SUCCESS) {
        Observable<Integer> imageUploadObservable = makeImageUpload(imageUpload, i);
        // Null means the file is missing, and the toast has already been shown. Returning here,
        // before the views are disabled and mObserver is set, leaves the screen usable for another
        // try.
        if (imageUploadObservable == null) {
          return;
        }
        observables.add(imageUploadObservable);
      }
    }
    mLicenseAdapter.disableViews();
    mCardIdAdapter.disableViews();
    mUploadButton.setEnabled(false);

    // 30秒超时
    Observable<Long> timeoutObservable = Observable.interval(1, TimeUnit.SECONDS)
            .take(30).doOnComplete(new Action() {
              @Override
              public void run() throws Exception {
                // After the thirtieth one-second tick, the timer cancels the upload and runs the
                // failure path, unless zip finished first and disposed the timer.
                if (mObserver != null && !mObserver.isDisposed()) {
                  mObserver.dispose();
                }
                onUploadError();
              }
            });

    // 合并上传成功回调和超时回调
    Observable<Integer> observable = Observable.concatDelayError(observables);
    // concatDelayError runs the uploads in sequence and holds any error until all of them have
    // run, so a failed license upload still lets the ID card upload go ahead. zip pairs each
    // upload result with one timer tick.
    mObserver = Observable.zip(observable, timeoutObservable,
            new BiFunction<Integer, Long, Object>() {
              @Override
              public Object apply(Integer index, Long tick) {
                return index;
              }
            }).subscribeWith(new DialogFragmentObserver(mObservers, this) {
      @Override
      public void onComplete() {
        super.onComplete();
        // 再检查一下是否上传失败
        for (ImageUpload imageUpload : mImageUploadList) {
          // A completed stream does not prove success. A nonzero server error code sets ERROR
          // without raising an error in the stream.
          if (imageUpload.getState() != ImageUpload.ImageState.SUCCESS) {
            onUploadError();
            return;
          }
        }

        // If the legal name on the license differs from the name read from the ID card, the
        // license name is used and the ID number is cleared, so the number passed on never belongs
        // to a different person.
        if (!TextUtils.equals(mCompanyPersonName, mPersonName)) {
          mPersonName = mCompanyPersonName;
          mPersonId = null;
        }

        // 上传证件成功，跳转到HXOpenAccountActivity
        HXOpenAccountActivity.startWithCompanyParams(
                HXUploadCompanyLicenseActivity.this,
                mCompanyName,
                null,
                mCompanyLicense,
                mPersonName,
                mPersonId);
        // Finishing here means Back does not return to this screen.
        finish();
      }

      @Override
      public void onError(Throwable e) {
        super.onError(e);
        onUploadError();
      }
    });
  }

  private void onUploadError() {
      // Clears the guard, then opens the same screen as the write-info button, with no recognized
      // fields.
      mObserver = null;
      HXOpenAccountActivity.start(this, User.TYPE_COMPANY);
      finish();
  }


  /**
   * 上传单张图片，并调用获取OCR识别配置接口，获取营业执照或法人身份证信息
   * 返回Observable，便于zip合并；图片不存在时返回null
   *
   * @param imageUpload 单张图片
   * @param index       index:0表示公司执照信息，index:1表示法人身份证信息
   * @return Observable<Integer> 返回Integer便于合并zip
   */
  public Observable<Integer> makeImageUpload(final ImageUpload imageUpload, final int index) {
    // An unresolvable URI and a path whose file is gone are reported separately.
    String path = IOUtil.getPathByUri(this, imageUpload.getUri());
    if (path == null) {
      new ToastBuilder("图片不存在: " + imageUpload.getUri()).show();
      return null;
    }

    File file = new File(path);
    if (!file.exists()) {
      new ToastBuilder("图片不存在: " + path).show();
      return null;
    }

    // 图片转换成multipartFile
    final MultipartFile multipartFile = new MultipartFile("image", file.getName(), "image/*", file);
    // 调NetRequest上传图片
    return Observable.just(0)
            .flatMap(new Function<Integer, Observable<ProgressResult<Response>>>() {
              @Override
              public Observable<ProgressResult<Response>> apply(Integer integer) {
                // This runs inside flatMap, so the UPLOADING state is set when concat reaches this
                // upload, not when the chain is built.
                imageUpload.setProgress(0);
                imageUpload.setState(ImageUpload.ImageState.UPLOADING);

                // The index selects the grid. It also selects the request type, companyCardImage
                // or personCardImage.
                if (index == TYPE_COMPANY_LICENSE) {
                  mLicenseAdapter.updateVisibleView(imageUpload);
                } else {
                  mCardIdAdapter.updateVisibleView(imageUpload);
                }

                return NetRequest.create("https://www.app.example/app/ajax/hx/accout/ocr/config",
                        new TypeReference<JSONObject>() {
                        })
                        .addParameter("type", index == TYPE_COMPANY_LICENSE ? "companyCardImage" : "personCardImage")
                        .addMultipart("image", multipartFile)
                        .build();
              }
            }).doOnNext(new Consumer<ProgressResult<Response>>() {
              @Override
              public void accept(ProgressResult<Response> responseProgressResult) {
                float progress;
                ProgressResult.NetStatus netStatus = responseProgressResult.getType();
                // OVER marks the image SUCCESS before the server reply is parsed. A business error
                // later changes it to ERROR.
                if (netStatus == ProgressResult.NetStatus.OVER) {
                  progress = 1.0f;
                  imageUpload.setProgress(progress);
                  imageUpload.setState(ImageUpload.ImageState.SUCCESS);
                } else {
                  BigDecimal bytes = new BigDecimal(responseProgressResult.getBytes());
                  BigDecimal length = new BigDecimal(responseProgressResult.getContentLength());
                  // The fraction is truncated to two decimals. For example, 1000 of 3000 bytes
                  // gives 0.33, and 512 of 2048 gives 0.25.
                  progress = bytes.divide(length,2, BigDecimal.ROUND_DOWN).floatValue();
                  imageUpload.setProgress(progress);
                  imageUpload.setState(ImageUpload.ImageState.UPLOADING);
                }

                if (index == TYPE_COMPANY_LICENSE) {
                  mLicenseAdapter.updateVisibleView(imageUpload);
                } else if (index == TYPE_CARD_ID) {
                  mCardIdAdapter.updateVisibleView(imageUpload);
                }
              }
            }).doOnError(new Consumer<Throwable>() {
              @Override
              public void accept(Throwable throwable) {
                imageUpload.setState(ImageUpload.ImageState.ERROR);
                if (index == TYPE_COMPANY_LICENSE) {
                  mLicenseAdapter.updateVisibleView(imageUpload);
                } else if (index == TYPE_CARD_ID) {
                  mCardIdAdapter.updateVisibleView(imageUpload);
                }
              }
            }).compose(new ParserFunction<>())
            .map(new BusinessFunction<JSONObject, Integer>() {
              @Override
              public Integer onSuccess(JSONObject httpResult) {
                // An error code of 0 counts as success. The fields are read only when a "data"
                // object is present. Otherwise they keep their earlier values.
                if (getErrorCode() == 0) {
                  if (httpResult != null && httpResult.getJSONObject("data") != null) {
                    JSONObject data = httpResult.getJSONObject("data");

                    if (index == TYPE_COMPANY_LICENSE) {
                      mCompanyName = data.getString("companyName");
                      mCompanyLicense = data.getString("companyCertNo");
                      mCompanyPersonName = data.getString("legalName");
                    } else if (index == TYPE_CARD_ID) {
                      mPersonName = data.getString("personName");
                      mPersonId = data.getString("personCertNo");
                    }
                  }
                } else {
                  imageUpload.setState(ImageUpload.ImageState.ERROR);
                  if (index == TYPE_COMPANY_LICENSE) {
                    mLicenseAdapter.updateVisibleView(imageUpload);
                  } else if (index == TYPE_CARD_ID) {
                    mCardIdAdapter.updateVisibleView(imageUpload);
                  }
                }
                // The index is returned whether or not the request succeeded, so zip always
                // receives a value. Failure is detected by the state check in onComplete.
                return index;
              }
            });
  }

  @Override
  public void onClick(View v) {
    // The write-info button skips uploading and goes straight to the account screen.
    switch (v.getId()) {
      case R.id.write_info_btn:
        HXOpenAccountActivity.start(this, User.TYPE_COMPANY);
        finish();
        break;
      case R.id.upload:
        upload();
        break;
    }
  }

  private void cancel() {
    if (mObserver != null) {
      // Disposing stops the running chain, including the timer, so neither callback opens another
      // screen.
      mObserver.dispose();
    }
  }

  public void back() {
    new HintDialogBuilder(this)
            .setMessage("您确认要放弃上传吗？")
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton("确认放弃", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                cancel();
                // After the user confirms, an open fragment is popped first. The activity finishes
                // only when the back stack is empty.
                int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
                if (backStackCount == 0) {
                  finish();
                } else {
                  getSupportFragmentManager().popBackStack();
                }
              }
            }).show();
  }

  @Override
  public void onBackPressed() {
    back();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saving both lists lets onCreate restore the chosen photos and their states after recreation.
    outState.putParcelableArrayList("license", mLicenseAdapter.getImageUploadList());
    outState.putParcelableArrayList("card_id", mCardIdAdapter.getImageUploadList());
  }

  public void showSelectionDialog() {
    // The photo the user picks or takes returns through onActivityResult.
    mDialog.show();
  }

  // 按钮是否可点击
  public void setUploadButtonEnabled() {
    // The button is enabled only when each grid holds exactly one photo, which matches the count
    // of two that upload() requires.
    mUploadButton.setEnabled(mLicenseAdapter.getImageUploadList().size() == 1
            && mCardIdAdapter.getImageUploadList().size() == 1);
  }

  /**
   * Records which grid the next picked photo joins. showPicFromAlbum and onActivityResult read
   * this value.
   */
  public void setPicType(int picType) {
    mSelectedPicType = picType;
  }
}
