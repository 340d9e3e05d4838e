/*
 * Backs an AbsListView with a single cell for a list of image uploads. The cell is an add-photo
 * button while the list is empty, and otherwise shows the first upload with its progress, result
 * hint and delete control. The constructor casts the list view's context to
 * HXUploadCompanyLicenseActivity. The adapter calls back into that activity to record the picture
 * type, open the picture source dialog, refresh its upload button and launch GalleryActivity. The
 * list passed in is kept as the same reference and returned by getImageUploadList, so the caller
 * and adapter share it and must call notifyDataSetChanged after changing it.
 */
package com.meldatra.house.ui.huaxia;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.bumptech.glide.request.RequestOptions;
import com.meldatra.house.R;
import com.meldatra.house.entity.ImageUpload;
import com.meldatra.house.ui.assessment.GalleryActivity;
import com.meldatra.house.ui.assessment.UploadHolder;
import com.meldatra.house.utils.BitmapUtil;
import com.meldatra.house.utils.ToastBuilder;
import com.meldatra.house.widget.HintDialogBuilder;

import java.util.ArrayList;

/**
 * onItemClick only runs if this adapter is also registered as the list view's item click listener.
 */
public class ImageAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private static final String TAG = ImageAdapter.class.getSimpleName();

    /**
     * BaseAdapter requires view type ids to lie in 0 to getViewTypeCount() - 1, so these two must
     * stay 0 and 1.
     */
    private static final int TYPE_UPLOAD = 1;
    private static final int TYPE_BUTTON = 0;

    private HXUploadCompanyLicenseActivity mActivity;
    private AbsListView mListView;
    private ArrayList<ImageUpload> mImageUploadList;
    /**
     * Upper bound on list size, checked through sizeCheck; with zero or less, no photo can ever be
     * added.
     */
    private int mMax;
    private LayoutInflater mInflater;
    /**
     * Cleared by disableViews and set by enableViews; it only blocks opening the selection dialog
     * from the button cell.
     */
    private boolean mEnable = true;
    private int mPicType;

    /**
     * A null list becomes a new empty list. The cast throws ClassCastException if the list view
     * lives in any other context.
     */
    ImageAdapter(AbsListView listView, int max, ArrayList<ImageUpload> list) {
        if (list == null) {
            mImageUploadList = new ArrayList<>();
        } else {
            mImageUploadList = list;
        }
        mListView = listView;
        mMax = max;
        mActivity = (HXUploadCompanyLicenseActivity) mListView.getContext();
        mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    void setPicType(int type){
        mPicType = type;
    }

    @Override
    public int getCount() {
        // Always one cell, whatever the list size.
        return 1;
    }

    @Override
    public Object getItem(int i) {
        // An empty list yields the shared BUTTON_IMAGE placeholder; otherwise the entry at i,
        // which with one cell is index 0.
        return mImageUploadList.size() == 0 ? ImageUpload.BUTTON_IMAGE : mImageUploadList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The type follows list state rather than position, so a recycled view is only handed back
        // with its own layout, and the getTag cast in setupUploadView stays valid.
        return mImageUploadList.size() == 0 ? TYPE_BUTTON : TYPE_UPLOAD;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View convertView;
        if (getItemViewType(i) == TYPE_BUTTON) {
            convertView = setupButton(view);
        } else {
            final ImageUpload item = mImageUploadList.get(i);
            convertView = setupUploadView(view, item);
        }
        return convertView;
    }

    private View setupUploadView(View convertView, final ImageUpload item) {
        UploadHolder holder;
        // The holder is stored as the tag because updateItemState reads it back from there.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_image_upload, mListView, false);
            holder = new UploadHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (UploadHolder) convertView.getTag();
        }

        updateItemState(convertView, item);

        // This runs after updateItemState, so the item's enable flag decides the final visibility
        // of the delete control.
        holder.deleteView.setVisibility(item.isEnable() ? View.VISIBLE : View.GONE);
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new HintDialogBuilder(mActivity)
                        .setMessage("您确认要删除图片吗？")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Removal matches by equals on the item bound here. The rebuild
                                // then shows the next upload or the button.
                                mImageUploadList.remove(item);
                                notifyDataSetChanged();
                                mActivity.setUploadButtonEnabled();
                            }
                        }).setNegativeButton(R.string.cancel, null).show();
            }
        });

        BitmapUtil.with(mActivity)
                .load(item.getUri())
                .apply(new RequestOptions().centerCrop())
                .into(holder.imageView);

        return convertView;
    }

    private View setupButton(View convertView) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_image_upload_button, mListView, false);
        }
        return convertView;
    }

    /**
     * URIs are added in order until the list reaches mMax; the rest are dropped after the limit
     * toast. Example: mMax 3, two present, three URIs: the first is added, the second fails
     * sizeCheck, and the refresh before returning still shows the added one.
     */
    void addPhotos(@NonNull Uri[] uris) {
        for (Uri uri : uris) {
            if (!sizeCheck()) {
                notifyDataSetChanged();
                new ToastBuilder("最多上传" + mMax + "张图片").show();
                return;
            } else {
                addPhoto(uri);
            }
        }

        notifyDataSetChanged();
    }

    private boolean sizeCheck() {
        // True while size < mMax: with mMax 5, size 4 gives true and size 5 gives false.
        return !(mImageUploadList.size() >= mMax);
    }

    private void addPhoto(Uri uri) {
        // A new item carries only its URI; its null state makes updateItemState hide progress and
        // hint.
        ImageUpload item = new ImageUpload();
        item.setUri(uri);
        mImageUploadList.add(item);
    }

    void updateVisibleView(@NonNull ImageUpload item) {
        // Refreshes matching visible cells in place, for progress updates, without a full
        // notifyDataSetChanged.
        int last = mListView.getLastVisiblePosition();
        int first = mListView.getFirstVisiblePosition();
        // Adapter position i is list index i: the one cell shows the first upload.
        for (int i = first; i <= last; i++) {
            View convertView = mListView.getChildAt(i);
            ImageUpload rightItem = mImageUploadList.get(i);
            if (item.equals(rightItem)) {
                updateItemState(convertView, item);
            }
        }
    }

    /**
     * Only items not yet uploaded (null state) or failed are re-enabled; uploading and successful
     * ones stay disabled.
     */
    void enableViews() {
        mEnable = true;
        for (ImageUpload upload : mImageUploadList) {
            ImageUpload.ImageState state = upload.getState();
            upload.setEnable(state == null || state == ImageUpload.ImageState.ERROR);
        }
        notifyDataSetChanged();
    }

    /**
     * Disables every item and blocks the add path until enableViews runs.
     */
    void disableViews() {
        for (ImageUpload upload : mImageUploadList) {
            upload.setEnable(false);
        }
        mEnable = false;
        notifyDataSetChanged();
    }

    /**
     * The view must come from setupUploadView, since the holder is read from its tag.
     */
    private static void updateItemState(View convertView, @NonNull ImageUpload item) {
        UploadHolder holder = (UploadHolder) convertView.getTag();
        boolean enable = item.isEnable();
        int visibility = enable ? View.VISIBLE : View.GONE;
        ImageUpload.ImageState state = item.getState();
        if (state == null) {
            holder.progressView.setVisibility(View.GONE);
            holder.hintLayout.setVisibility(View.GONE);
        } else if (state == ImageUpload.ImageState.UPLOADING) {
            holder.progressView.setVisibility(View.VISIBLE);
            // Progress is a fraction: 0.456 becomes 45.6, which is truncated to "45%".
            holder.progressView.setText((int) (item.getProgress() * 100f) + "%");
            if (holder.hintLayout.getVisibility() == View.VISIBLE) {
                holder.hintLayout.setVisibility(View.GONE);
            }
            if (holder.deleteView.getVisibility() != visibility) {
                holder.deleteView.setVisibility(visibility);
            }
        } else if (state == ImageUpload.ImageState.SUCCESS) {
            holder.progressView.setVisibility(View.GONE);
            holder.hintView.setText("上传成功");
            holder.hintLayout.setBackgroundColor(Color.parseColor("#3D000000"));
            holder.hintLayout.setVisibility(View.VISIBLE);
            holder.deleteView.setVisibility(View.GONE);
        } else if (state == ImageUpload.ImageState.ERROR) {
            holder.hintLayout.setBackgroundColor(Color.parseColor("#80F1411F"));
            holder.hintView.setText("上传失败");
            holder.progressView.setVisibility(View.GONE);
            holder.hintLayout.setVisibility(View.VISIBLE);
            holder.deleteView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The picture type is set before any branch, so the dialog or gallery path sees it.
        mActivity.setPicType(mPicType);
        int sum = mImageUploadList.size();
        // With an empty list the cell is the add button; the limit check fails here only when mMax
        // is zero or less.
        if (sum == 0) {
            if (!mEnable) {
                new ToastBuilder("上传中，请稍后再试").show();
                return;
            }

            if (!sizeCheck()) {
                new ToastBuilder("最多上传" + mMax + "张图片").show();
                return;
            }

            mActivity.showSelectionDialog();
        } else {
            // All URIs are passed in list order, plus the clicked position; with one cell that
            // index is always 0.
            Uri[] uris = new Uri[sum];
            for (int j = 0; j < sum; j++) {
                uris[j] = mImageUploadList.get(j).getUri();
            }
            Intent intent = new Intent(mActivity, GalleryActivity.class);
            intent.putExtra("data", uris);
            intent.putExtra("index", i);
            mActivity.startActivity(intent);
        }
    }

    /**
     * Returns the live list rather than a copy.
     */
    ArrayList<ImageUpload> getImageUploadList() {
        return mImageUploadList;
    }
}
