/*
 * Holds the child views of one grid cell (image, delete control, progress text and hint area),
 * looked up by id once from the cell view so they can be reused without searching again.
 */
package com.meldatra.house.ui.assessment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldatra.house.R;

public class UploadHolder {

    public ImageView imageView;

    public View deleteView;

    public TextView progressView;

    public View hintLayout;

    public TextView hintView;

    public UploadHolder(View view) {
        imageView = view.findViewById(R.id.image);
        deleteView = view.findViewById(R.id.delete);
        progressView = view.findViewById(R.id.progress);
        hintLayout = view.findViewById(R.id.hintLayout);
        hintView = view.findViewById(R.id.hint);
    }
}
