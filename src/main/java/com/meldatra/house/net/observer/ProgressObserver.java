/*
 * Extends BaseObserver so a modal, non-cancelable progress dialog covers the page while the stream
 * runs. The dialog opens in onSubscribe after the observer has joined the page's list, and closes
 * before the parent handles an error, completion or disposal; a null context shows no dialog.
 */
package com.meldatra.house.net.observer;

import android.app.ProgressDialog;
import android.content.Context;

import io.reactivex.disposables.Disposable;

import java.util.List;

/**
 * Shows a progress dialog from subscribe until the stream ends or is disposed.
 */
public class ProgressObserver<T> extends BaseObserver<T> {
    private Context mContext;
    private ProgressDialog mProgressDialog;

    public ProgressObserver(List<BaseObserver> observers, Context context) {
        super(observers);
        mContext = context;
    }

    @Override
    public void onSubscribe(Disposable d) {
        super.onSubscribe(d);
        if (mContext != null) {
            showDialog();
        }
    }

    protected void showDialog() {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage("加载中...");
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    @Override
    public void onError(Throwable e) {
        // Dismissed first, so the dialog is gone before BaseObserver's error toast shows.
        dismissDialog();
        super.onError(e);
    }

    @Override
    public void onComplete() {
        dismissDialog();
        super.onComplete();
    }

    @Override
    public void disposeWithNoRemove() {
        // Hooked here rather than in dispose(), which calls this method, so both ways of disposing
        // close the dialog.
        dismissDialog();
        super.disposeWithNoRemove();
    }

    protected void dismissDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            // Nulled so a second call, such as a dispose after completion, does nothing.
            mProgressDialog = null;
        }
    }
}
