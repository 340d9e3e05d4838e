package com.meldatra.house.net.observer;

import com.meldatra.house.net.NetException;
import com.meldatra.house.utils.Logger;
import com.meldatra.house.utils.ToastBuilder;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;

import java.util.Collections;
import java.util.List;

/**
 * An observer the page can dispose: it adds itself to the page's list on subscribe and leaves it
 * when it ends or is disposed. An error is logged and toasted as a network error, but for 401 and 503.
 */
public class BaseObserver<T> implements Observer<T>, Disposable {
    private static final String TAG = BaseObserver.class.getSimpleName();

    private List<BaseObserver> mObservers;
    private Disposable mDisposable;
    private boolean mDisposed;

    public BaseObserver(List<BaseObserver> observers) {
        mObservers = observers;
    }

    @Override
    public void onSubscribe(Disposable d) {
        mDisposable = d;
        if (mObservers != null) {
            mObservers.add(this);
        }
    }

    @Override
    public void onNext(T t) {
    }

    @Override
    public void onError(Throwable e) {
        Logger.e(TAG, e);
        if (!toldByItsScreen(e)) {
            new ToastBuilder("网络异常，请稍后再试").show();
        }
        mDisposed = true;
        removeFromList();
    }

    /**
     * The session-expired dialog or the maintenance screen tells of a 401 or 503, alone or among
     * the errors of merged requests.
     */
    private static boolean toldByItsScreen(Throwable e) {
        List<Throwable> errors = e instanceof CompositeException ? ((CompositeException) e).getExceptions() : Collections.singletonList(e);
        for (Throwable error : errors) {
            if (error instanceof NetException && ((NetException) error).opensItsScreen()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onComplete() {
        mDisposed = true;
        removeFromList();
    }

    @Override
    public void dispose() {
        disposeWithNoRemove();
        removeFromList();
    }

    /**
     * Disposes without touching the list, for a page that removes it itself while iterating.
     */
    public void disposeWithNoRemove() {
        mDisposed = true;
        if (mDisposable != null) {
            mDisposable.dispose();
        }
    }

    @Override
    public boolean isDisposed() {
        return mDisposed;
    }

    private void removeFromList() {
        if (mObservers != null) {
            mObservers.remove(this);
        }
    }
}
