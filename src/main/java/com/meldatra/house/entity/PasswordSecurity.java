/*
 * Lists five password strength levels, whose ordinals rise from NONE at 0 to HIGH at 4.
 */
package com.meldatra.house.entity;

import android.os.Build;

import com.hack.Hack;

public enum PasswordSecurity {
    NONE,
    INVALID,
    LOW,
    MID,
    HIGH;

    PasswordSecurity() {
        if (Build.VERSION.SDK_INT < 21) {
            try {
                System.out.println(Hack.class);
            } catch (Throwable e) {
            }
        }
    }
}
