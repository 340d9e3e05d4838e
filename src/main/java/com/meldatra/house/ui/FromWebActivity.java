/*
 * Bare activity whose onCreate does nothing beyond the superclass call. On API levels below 21 its
 * constructor prints the Hack class and swallows any Throwable.
 */
package com.meldatra.house.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import com.hack.Hack;

@SuppressLint("Registered")
public class FromWebActivity extends Activity {
  private static final String TAG = FromWebActivity.class.getSimpleName();

  public FromWebActivity() {
    if (Build.VERSION.SDK_INT < 21) {
      try {
        System.out.println(Hack.class);
      } catch (Throwable e) {
      }
    }
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

  }
}
