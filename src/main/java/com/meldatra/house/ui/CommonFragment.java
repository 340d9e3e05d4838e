/*
 * Base fragment that registers each instance with PageReferenceManager under a hex page id from
 * onCreate to onDestroy. It routes onCreateView and onResume through the FragmentAspectj tracking
 * aspect using prebuilt join point descriptions. It disposes live BaseObserver subscriptions on
 * destroy. Toolbar setup wires menu and navigation clicks to MenuHelper, and permission calls go
 * to the PermissionProcessor singleton. mActivity is set in onCreate, so calls that use it, such
 * as canUpdateUi and the toolbar listeners, assume onCreate has run.
 */
package com.meldatra.house.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.hack.Hack;
import com.meldatra.house.R;
import com.meldatra.house.common.PageReferenceManager;
import com.meldatra.house.component.permission.OnPermissionCheckListener;
import com.meldatra.house.component.permission.PermissionProcessor;
import com.meldatra.house.net.observer.BaseObserver;
import com.meldatra.house.utils.MenuHelper;
import com.sensorsdata.analytics.android.runtime.FragmentAspectj;
import com.sensorsdata.analytics.android.runtime.ViewOnClickListenerAspectj;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public abstract class CommonFragment extends Fragment {
  private static final boolean DEBUG = false;
  /**
   * Built once in the static initializer and reused by every instance's onCreateView (tjp_0) and
   * onResume (tjp_1) to make join points.
   */
  private static JoinPoint.StaticPart ajc$tjp_0 = null;
  private static JoinPoint.StaticPart ajc$tjp_1 = null;
  /**
   * Key under which this fragment is registered in and removed from PageReferenceManager.
   */
  public String mPageId;

  protected BaseAppCompatActivity mActivity;
  protected Toolbar mToolbar;

  /**
   * Subscriptions whose lifetime is tied to this fragment; onDestroy disposes those still live.
   */
  public List<BaseObserver> mObservers = new ArrayList<>();

  static {
    ajc$preClinit();
  }

  // 埋点切面用到的连接点描述
  private static void ajc$preClinit() {
    Factory factory = new Factory("CommonFragment.java", CommonFragment.class);
    ajc$tjp_0 = factory.makeSJP("method-execution",
        factory.makeMethodSig("1", "onCreateView", "com.meldatra.house.ui.CommonFragment",
            "android.view.LayoutInflater:android.view.ViewGroup:android.os.Bundle",
            "inflater:container:savedInstanceState", "", "android.view.View"), 69);
    ajc$tjp_1 = factory.makeSJP("method-execution",
        factory.makeMethodSig("1", "onResume", "com.meldatra.house.ui.CommonFragment", "", "", "", "void"), 90);
  }

  public CommonFragment() {
    // API 21 以下引用 Hack 类
    if (Build.VERSION.SDK_INT < 21) {
      try {
        System.out.println(Hack.class);
      } catch (Throwable e) {
      }
    }
  }
  //==========================================================================lifecycle
  @Override public void onAttach(Context context) {
    super.onAttach(context);
  }
  
  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The host activity must be a BaseAppCompatActivity, or this cast throws ClassCastException.
    mActivity = (BaseAppCompatActivity) getActivity();
    // Hex form of hashCode, e.g. a hash of 255 gives "ff"; onDestroy removes the page with this
    // same id.
    mPageId = Integer.toHexString(hashCode());
    PageReferenceManager.addPage(mPageId,
        new PageReferenceManager.PageInfo(getClass().getSimpleName(), mPageId));
    PageReferenceManager.logCache();
  }

  /**
   * Called by the closure's run; a static method cannot call super, so it goes through the private
   * super$onCreateView bridge.
   */
  static final View onCreateView_aroundBody0(CommonFragment ajc$this, LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState, JoinPoint point) {
    return ajc$this.super$onCreateView(inflater, container, savedInstanceState);
  }
  
  @Override @Nullable public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    try {
      // The join point carries the three arguments for the aspect, while the state array also
      // carries this and the join point for the closure.
      JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this,
          new Object[]{inflater, container, savedInstanceState});
      FragmentAspectj aspectj = FragmentAspectj.aspectOf();
      Object[] os = {this, inflater, container, savedInstanceState, point};
      // The view returned is whatever FragmentAspectj.fragmentOnCreateViewMethod returns for the
      // closure, cast to View.
      return (View) aspectj.fragmentOnCreateViewMethod(new CommonFragment$AjcClosure1(os)
          .linkClosureAndJoinPoint(69648));
    } catch (Throwable undeclared$) {
      // Lets any Throwable from the advice propagate unchanged, checked ones included, without a
      // throws clause.
      throw rethrow$(undeclared$);
    }
  }
  
  @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override public void onStart() {
    super.onStart();
  }

  @Override public void onResume() {
    try {
      JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
      // The finally block reports the resume to the aspect even when super.onResume throws.
      try {
        super.onResume();
      } finally {
        FragmentAspectj.aspectOf().onResumeMethod(point);
      }
    } catch (Throwable undeclared$) {
      throw rethrow$(undeclared$);
    }
  }

  @Override public void onPause() {
    super.onPause();
  }

  @Override public void onStop() {
    super.onStop();
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
  }

  @Override public void onDestroy() {
    PageReferenceManager.removePage(mPageId);
    PageReferenceManager.logCache();

    // Iterator.remove avoids ConcurrentModificationException while removing. Only live observers
    // are disposed and removed: with [A disposed, B live], B is disposed and dropped while A stays
    // in the list.
    Iterator<BaseObserver> iterator = mObservers.iterator();
    while(iterator.hasNext()) {
      BaseObserver o = iterator.next();
      if (!o.isDisposed()){
        o.disposeWithNoRemove();
        iterator.remove();
      }
    }

    super.onDestroy();
  }

  @Override public void onDetach() {
    super.onDetach();
  }

  //==========================================================================public
  protected abstract String getLogTag();

  /**
   * Calls setupToolbar(v) first so mToolbar is looked up. If the view has no toolbar, the menu
   * resource is ignored; otherwise it is inflated, prepared, and its clicks are sent to
   * onOptionsItemSelected.
   */
  public void setupToolbar(View v, @MenuRes int menuRes) {
    setupToolbar(v);
    if (mToolbar != null) {
      mToolbar.inflateMenu(menuRes);
      prepareOptionsMenu(mToolbar.getMenu());

      mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
        {
          if (Build.VERSION.SDK_INT < 21) {
            try {
              System.out.println(Hack.class);
            } catch (Throwable e) {
            }
          }
        }

        @Override public boolean onMenuItemClick(MenuItem item) {
          return CommonFragment.this.onOptionsItemSelected(item);
        }
      });
    }
  }

  public void setupToolbar(View v) {
    // Null when the given view has no child with R.id.id_toolbar, and then no listener is set.
    mToolbar = v.findViewById(R.id.id_toolbar);
    if (mToolbar != null) {
      mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
        private JoinPoint.StaticPart ajc$tjp_0 = null;

        {
          if (Build.VERSION.SDK_INT < 21) {
            try {
              System.out.println(Hack.class);
            } catch (Throwable e) {
            }
          }
          // Each listener instance builds its own join point description in its initializer,
          // before onClick can run.
          ajc$preClinit();
        }

        private void ajc$preClinit() {
          Factory factory = new Factory("CommonFragment.java", getClass());
          ajc$tjp_0 = factory.makeSJP("method-execution",
              factory.makeMethodSig("1", "onClick", "com.meldatra.house.ui.CommonFragment$2",
                  "android.view.View", "v", "", "void"), 168);
        }

        @Override
        public void onClick(View view) {
          try {
            JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this, view);
            try {
              // The finally block reports the click to ViewOnClickListenerAspectj even if popping
              // the stack throws.
              MenuHelper.popStackIfNeeded(mActivity);
            } finally {
              ViewOnClickListenerAspectj.aspectOf().onViewClickAOP(point);
            }
          } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
          }
        }

        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
          throw (T) thrown;
        }
      });
    }
  }

  public void prepareOptionsMenu(Menu menu) {
    MenuHelper.prepareOptionsMenu(menu);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // MenuHelper handles the item first; the returned value is still the Fragment default result,
    // which the toolbar listener passes back as its own.
    MenuHelper.onOptionsItemSelected(mActivity, item);
    return super.onOptionsItemSelected(item);
  }

  public void permissionRequest(Activity activity,
                                int requestCode,
                                OnPermissionCheckListener listener) {
    // permissionRequest and onRequestPermissionsResult both go to the PermissionProcessor
    // singleton, which pairs request and result by requestCode.
    PermissionProcessor.getInstance().permissionRequest(activity, requestCode, listener);
  }

  @TargetApi(Build.VERSION_CODES.M) @Override public void onRequestPermissionsResult(
      int requestCode,
      @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    // Only the activity, request code and grant results are forwarded; the permissions array is
    // not.
    PermissionProcessor.getInstance()
        .onRequestPermissionsResult(getActivity(), requestCode, grantResults);

  }

  /**
   * fragment 针对异步回调，要检查当前Activity状态是否可接受回调。
   */
  public boolean canUpdateUi() {
    // True while the host activity is not finishing and the fragment is not detached; it
    // dereferences mActivity, which onCreate sets.
    return !mActivity.isFinishing() && !isDetached();
  }

  // 不声明即抛出受检异常
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Private bridge so the static body method can reach Fragment.onCreateView.
   */
  private View super$onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return super.onCreateView(inflater, container, savedInstanceState);
  }
}
