package com.meldatra.house.net.observer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import io.reactivex.disposables.Disposable;

import java.util.List;

/**
 * Shows a loading DialogFragment in the activity from subscribe until the stream ends or is
 * disposed.
 */
public class DialogFragmentObserver<T> extends BaseObserver<T> {
    private static final String TAG = DialogFragmentObserver.class.getSimpleName();

    private FragmentActivity mActivity;
    private LoadingDialogFragment mDialogFragment;

    public DialogFragmentObserver(List<BaseObserver> observers, FragmentActivity activity) {
        super(observers);
        mActivity = activity;
    }

    @Override
    public void onSubscribe(Disposable d) {
        super.onSubscribe(d);
        if (mActivity != null) {
            mDialogFragment = new LoadingDialogFragment();
            mDialogFragment.show(mActivity.getSupportFragmentManager(), TAG);
        }
    }

    @Override
    public void onError(Throwable e) {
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
        dismissDialog();
        super.disposeWithNoRemove();
    }

    private void dismissDialog() {
        if (mDialogFragment != null) {
            mDialogFragment.dismissAllowingStateLoss();
            mDialogFragment = null;
        }
    }

    public static class LoadingDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            setCancelable(false);
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage("加载中...");
            return dialog;
        }
    }
}
