/*
 * Wraps the body of CommonFragment.onCreateView as an AspectJ around closure. The state array
 * carries the fragment, inflater, container, saved state and join point, and run unpacks them to
 * call the static body method.
 */
package com.meldatra.house.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * 描述：用来关联切片的代码块
 * <p/>
 */
public class CommonFragment$AjcClosure1 extends AroundClosure{
  public CommonFragment$AjcClosure1(Object[] state) {
    super(state);
    if (android.os.Build.VERSION.SDK_INT < 21) { try { System.out.println(com.hack.Hack.class); } catch (Throwable e) { } }
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = (Object[]) this.state;
    // The casts follow the order of the array built in CommonFragment.onCreateView; the args
    // parameter is not read.
    return CommonFragment.onCreateView_aroundBody0((CommonFragment) state[0], (LayoutInflater) state[1], (ViewGroup) state[2], (Bundle) state[3], (JoinPoint) state[4]);
  }

}
