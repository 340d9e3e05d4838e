/*
 * Swaps ProgressObserver's plain dialog for a LoadingDialogFragment held by the activity's
 * fragment manager; the parent still decides when showDialog and dismissDialog run, on subscribe
 * and on error, completion or disposal.
 */
package com.meldatra.house.net.observer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import java.util.List;

/**
 * Shows a loading DialogFragment in the activity from subscribe until the stream ends or is
 * disposed.
 */
public class DialogFragmentObserver<T> extends ProgressObserver<T> {
    private static final String TAG = DialogFragmentObserver.class.getSimpleName();

    private FragmentActivity mActivity;
    private LoadingDialogFragment mDialogFragment;

    public DialogFragmentObserver(List<BaseObserver> observers, FragmentActivity activity) {
        super(observers, activity);
        mActivity = activity;
    }

    @Override
    protected void showDialog() {
        mDialogFragment = new LoadingDialogFragment();
        // Shown under the same TAG for every observer, so each observer dismisses only the
        // fragment it holds a reference to.
        mDialogFragment.show(mActivity.getSupportFragmentManager(), TAG);
    }

    @Override
    protected void dismissDialog() {
        if (mDialogFragment != null) {
            // Allowing state loss lets the dismissal go through after the activity has saved its
            // state, as when the stream ends while the page is in the background.
            mDialogFragment.dismissAllowingStateLoss();
            mDialogFragment = null;
        }
    }

    /**
     * A public static class with the implicit no-argument constructor, so the fragment manager can
     * recreate it; setCancelable(false) keeps back presses and outside taps from closing it.
     */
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
