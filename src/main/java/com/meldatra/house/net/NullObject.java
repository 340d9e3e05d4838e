/*
 * Holds one shared NullObject instance, NULL_OBJECT; the private constructor prevents creating any
 * others.
 */
package com.meldatra.house.net;

import android.os.Build;

import com.hack.Hack;

public class NullObject{
	public final static NullObject NULL_OBJECT = new NullObject();

	private NullObject() {
		if (Build.VERSION.SDK_INT < 21) {
			try {
				System.out.println(Hack.class);
			} catch (Throwable e) {
			}
		}
	}
}
