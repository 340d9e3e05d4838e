/*
 * Queues popup requests by priority and avoids starting a new popup while the current one is
 * showing, through one process-wide instance. Callers add entries with addPopup, then call
 * popupNext from an activity. popupNext picks the highest-priority entry whose whitelist names
 * that activity's class, removes it from the queue and builds it through PopupFactory.
 * mCurrentPopup records the popup last started, which addPopup uses to drop entries of the visible
 * type. pause and resume gate popupNext only, so additions still queue while paused.
 */
package com.meldatra.house.component.popup;

import android.app.Activity;
import android.text.TextUtils;

import com.meldatra.house.ui.BaseAppCompatActivity;

import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * <p>
 * 弹窗管理
 * </p>
 */
public class PopupManager {

    private static PopupManager sManager;

    /**
     * Orders higher priority first and never returns 0, so entries of equal priority have no
     * defined order relative to each other.
     */
    private static final Comparator COMPARATOR = new Comparator<PopupEntity>() {
        @Override
        public int compare(PopupEntity o1, PopupEntity o2) {
            // 大的优先级高, 放到前面, 小的优先级低, 放到后面
            return o1.getPriority() > o2.getPriority() ? -1 : 1;
        }
    };

    private static final String TAG = PopupManager.class.getSimpleName();

    private final PriorityQueue<PopupEntity> mQueue;

    private Popup mCurrentPopup;

    private boolean mWorking = true;

    private PopupManager() {
        mQueue = new PriorityQueue<>(4, COMPARATOR);
    }

    /**
     * Created lazily on the first call and then shared for the life of the process.
     */
    public static PopupManager getManager() {
        if (sManager == null) {
            sManager = new PopupManager();
        }
        return sManager;
    }

    public void popupNext(Activity activity) {
        if (!mWorking
                || activity.isFinishing()) {
            return;
        }

        if (activity instanceof BaseAppCompatActivity) {
            BaseAppCompatActivity base = (BaseAppCompatActivity) activity;
            //只有显示的时候才弹出 则弹出优先级最高的
            if(!base.isShowing()){
                return;
            }
        }

        logQueue("popup");

        synchronized (mQueue) {
            //如果没有弹窗或者弹窗已消失则继续
            if (mCurrentPopup != null
                    && mCurrentPopup.isShowing()) {
                return;
            }

            PopupEntity popupEntity = null;
            // A copy polled in priority order: the queue's own iterator keeps no order.
            PriorityQueue<PopupEntity> ordered = new PriorityQueue<>(mQueue);
            while (!ordered.isEmpty()) {
                PopupEntity entity = ordered.poll();
                String key = entity.getType();
                List<String> whitelist = PopupFactory.getWhitelist(key);
                // Matches on the fully qualified class name, so a subclass of a whitelisted
                // activity does not qualify.
                if (whitelist.contains(activity.getClass().getName())) {
                    popupEntity = entity;
                    break;
                }
            }

            // Nothing fits this activity.
            if (popupEntity == null) {
                mCurrentPopup = null;
                return;
            }

            // The entry leaves the queue before the popup is built, so it is gone even when
            // makePopup returns null and nothing is shown.
            mQueue.remove(popupEntity);
            String key = popupEntity.getType();
            Object data = popupEntity.getData();
            mCurrentPopup = PopupFactory.makePopup(activity, data, key);
            if (mCurrentPopup != null) {
                mCurrentPopup.popup();
            }
        }
    }

    public void addPopup(PopupEntity popupEntity) {
        synchronized (mQueue) {
            // contains relies on PopupEntity.equals, so the same type at a different priority is
            // not treated as a duplicate and queues again.
            if (mQueue.contains(popupEntity)) {
                return;
            }

            synchronized (mQueue) {
                //窗口正在显示但是类型和即将添加的一致 不处理
                if (mCurrentPopup != null && mCurrentPopup.isShowing()) {
                    if (TextUtils.equals(popupEntity.getType(), mCurrentPopup.getTypeKey())) {
                        logQueue("invalid add: " + popupEntity.getType());
                    } else {
                        logQueue("add: " + popupEntity.getType());
                        mQueue.add(popupEntity);
                    }
                } else {
                    //没有弹窗显示时直接加入队列
                    logQueue("add: " + popupEntity.getType());
                    mQueue.add(popupEntity);
                }
            }
        }
    }


    public void remove(PopupEntity popupEntity) {
        synchronized (mQueue) {
            mQueue.remove(popupEntity);
        }
    }

    private void logQueue(String action) {
    }

    public void clearAll() {
        // Pending entries are dropped first; the visible popup is then dismissed, but
        // mCurrentPopup keeps its reference.
        mQueue.clear();
        if (mCurrentPopup != null && mCurrentPopup.isShowing()) {
            mCurrentPopup.dismiss();
        }
    }

    public void pause() {
        mWorking = false;
    }

    public void resume() {
        mWorking = true;
    }

    @Override
    public String toString() {
        return "PopupManager{" +
                "mQueue=" + mQueue +
                ", mCurrentPopup=" + mCurrentPopup +
                ", mWorking=" + mWorking +
                '}';
    }
}
