/*
 * Backs an AbsListView grid of images to upload, where position 0 is always an add button and
 * position n shows entry n-1 of an ImageUpload list that is shared with the caller and saved into
 * a Bundle. Clicking the button opens the activity's photo selection dialog unless uploads are
 * disabled or the limit is reached; clicking an image opens GalleryActivity on every URI. Added
 * URIs become new ImageUpload entries, up to mMax. While uploading, disableViews locks the items,
 * updateVisibleView redraws only the visible cell of a changed item, and enableViews makes
 * un-uploaded or failed items deletable again.
 */
package com.meldatra.house.ui.assessment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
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
import com.meldatra.house.utils.BitmapUtil;
import com.meldatra.house.utils.ToastBuilder;

import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private static final String TAG = ImageAdapter.class.getSimpleName();

    private static final int TYPE_BUTTON = 0;
    private static final int TYPE_UPLOAD = 1;

    /**
     * Set false by disableViews and true by enableViews; while false, a click on the add button
     * only shows a toast.
     */
    private boolean mEnable = true;

    private UploadAssessmentActivity mActivity;
    private AbsListView mListView;
    private ArrayList<ImageUpload> mImageUploadList;
    private LayoutInflater mInflater;
    private int mMax;

     /**
      * The given list is stored as-is, so caller and adapter share it; null starts an empty list.
      * The list view's context must be an UploadAssessmentActivity, or the cast throws
      * ClassCastException.
      */
     ImageAdapter(AbsListView listView, int max, ArrayList<ImageUpload> data) {
        if (data == null) {
            mImageUploadList = new ArrayList<>();
        }else {
            mImageUploadList = data;
        }
        mListView = listView;
        mMax = max;
        mActivity = (UploadAssessmentActivity) mListView.getContext();
        mInflater = (LayoutInflater) (mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    /**
     * The add button takes position 0, so for example 3 images give 4 cells.
     */
    @Override
    public int getCount() {
        /*
         * number of upload images
         * plus
         * upload button
         */
        return mImageUploadList.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Positions are shifted by one; position 0 returns the shared ImageUpload.BUTTON_IMAGE
        // constant.
        return (position == 0) ? ImageUpload.BUTTON_IMAGE: mImageUploadList.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Two view types make the list recycle button and image cells separately, so each setup method
     * only receives a convertView of its own layout.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return (position == 0) ? TYPE_BUTTON: TYPE_UPLOAD;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View convertedView;

        int type = getItemViewType(position);
        if (type == TYPE_BUTTON) {
            convertedView = setupButton(convertView);
        }else {
            ImageUpload imageUpload = mImageUploadList.get(position - 1);
            convertedView = setupUploadView(convertView, imageUpload);
        }

        return convertedView;
    }

    /**
     * The UploadHolder is kept as the view's tag because updateItemState and updateVisibleView
     * read it from there.
     */
    private View setupUploadView(View convertView, final ImageUpload item) {
        UploadHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_image_upload, mListView, false);
            holder = new UploadHolder(convertView);
            convertView.setTag(holder);
        }else {
            holder = (UploadHolder) convertView.getTag();
        }

        updateItemState(convertView, item);

        // This runs after updateItemState, so the delete button's final visibility follows
        // isEnable, whatever the state branch set.
        holder.deleteView.setVisibility(item.isEnable() ? View.VISIBLE: View.GONE);
        // Rebound on every bind so that a recycled view deletes the item it now shows, not the one
        // it showed before.
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mImageUploadList.remove(item);
                notifyDataSetChanged();
            }
        });

        // The image is loaded from its URI and center-cropped into the cell.
        Uri uri = item.getUri();
        BitmapUtil.with(mActivity)
                .load(uri)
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
     * URIs are added in order until the list holds mMax entries, and the rest are dropped with a
     * toast. Example: mMax 9, 7 present, 4 URIs gives two added, then the third fails sizeCheck;
     * notifying before the return still shows the two new cells.
     */
    void addPhotos(@NonNull Uri[] uris) {
        for (Uri uri: uris) {
            if (!sizeCheck()) {
                notifyDataSetChanged();
                new ToastBuilder("最多上传" + mMax + "张图片").show();
                return;
            }else {
                addPhoto(uri);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * True while one more image fits under mMax.
     */
    private boolean sizeCheck() {
        return mImageUploadList.size() < mMax;
    }

    private void addPhoto(Uri uri) {
        ImageUpload imageUpload = new ImageUpload();
        imageUpload.setUri(uri);
        mImageUploadList.add(imageUpload);
    }

    /**
     * Refreshes only the visible cells holding this item, without a full notifyDataSetChanged.
     * Example: visible positions 0 to 4 become 1 to 4, which map to children 1 to 4 and list
     * entries 0 to 3; the button cell is skipped because it has neither a holder nor a list entry.
     */
    void updateVisibleView(@NonNull ImageUpload imageUpload) {
        int firstPosition = mListView.getFirstVisiblePosition();
        int lastPosition = mListView.getLastVisiblePosition();
        if (firstPosition == 0) firstPosition = 1;// skip the button

        for (int pos = firstPosition; pos <= lastPosition; ++pos) {
            // child indexes are relative to the first visible position
            View view = mListView.getChildAt(pos - mListView.getFirstVisiblePosition());
            ImageUpload image = mImageUploadList.get(pos - 1);
            if (imageUpload.equals(image)) {
                updateItemState(view, imageUpload);
            }
        }
    }

    /**
     * Items with no state yet or an ERROR state become deletable again; UPLOADING and SUCCESS
     * items stay disabled.
     */
    void enableViews() {
        mEnable = true;
        for (ImageUpload imageUpload : mImageUploadList) {
            ImageUpload.ImageState state = imageUpload.getState();
            imageUpload.setEnable(
                    state == null || state == ImageUpload.ImageState.ERROR);
        }
        notifyDataSetChanged();
    }

    void disableViews() {
        for (ImageUpload imageUpload : mImageUploadList) {
            imageUpload.setEnable(false);
        }
        mEnable = false;
        notifyDataSetChanged();
    }

    /**
     * Progress is shown as a truncated percentage, so 0.375 shows "37%". The UPLOADING branch
     * checks current visibility before setting it, because it runs on every progress update.
     */
    private static void updateItemState(View view, @NonNull ImageUpload imageUpload) {
        UploadHolder holder = (UploadHolder) view.getTag();
        int visibility = imageUpload.isEnable() ? View.VISIBLE: View.GONE;
        ImageUpload.ImageState state = imageUpload.getState();
        if (state == null) {
            holder.progressView.setVisibility(View.GONE);
            holder.hintLayout.setVisibility(View.GONE);
        } else if (state == ImageUpload.ImageState.UPLOADING) {
            holder.progressView.setVisibility(View.VISIBLE);
            holder.progressView.setText((int) (imageUpload.getProgress() * 100) + "%");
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

    /**
     * The list is stored under the key "list", which restoring code has to read back.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList("list", mImageUploadList);
    }

    /**
     * Any position after 0 is an image: every URI is passed so the gallery can page through them
     * all, and position - 1 picks the one to start on.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
            if (!mEnable) {
                new ToastBuilder("上传中，请稍后再试").show();
                return;
            }

            if (!sizeCheck()) {
                new ToastBuilder("最多上传" + mMax + "张图片").show();
                return;
            }
            mActivity.showSelectionDialog();
        }else {
            int len = mImageUploadList.size();
            Uri[] uris = new Uri[len];
            for (int i = 0; i < len; ++i) {
                uris[i] = mImageUploadList.get(i).getUri();
            }
            Intent intent = new Intent(mActivity, GalleryActivity.class);
            intent.putExtra("data", uris);
            intent.putExtra("index", position - 1);
            mActivity.startActivity(intent);
        }
    }

    /**
     * Returns the live list, not a copy; changes made through it are not shown until
     * notifyDataSetChanged is called.
     */
    List<ImageUpload> getImageUploadList() {
        return mImageUploadList;
    }
}
