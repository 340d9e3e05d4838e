/*
 * Small null-tolerant checks on collections, strings and boxed integers, plus tolerant comparison
 * of doubles and floats.
 */
package com.meldatra.house.utils;

import java.util.Collection;

/**
 * 一些封装的方法
 */
public final class TypeUtil {

    private TypeUtil() {
    }

    public static boolean isEmpty(Collection collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isTrimEmpty(String string) {
        return string == null || string.trim().isEmpty();
    }

    public static boolean isInteger(double num) {
        // 3.0 gives true and 3.5 false. Infinity equals its own floor, hence the explicit check,
        // and NaN fails the == test.
        return num == Math.floor(num) && !Double.isInfinite(num);
    }

    /**
     * 在5个ulp的误差范围内比较是否相等
     */
    public static boolean equals(double a, double b) {
        // Double.compare == 0 covers NaN with NaN and equal infinities. Otherwise the values must
        // differ by at most 5 ulps of the larger one, e.g. 0.1+0.2 and 0.3 differ by one ulp and
        // compare equal.
        return (Double.compare(a, b) == 0 || (Math.abs(a - b) <= 5 * Math.max(Math.ulp(a), Math.ulp(b))));
    }

    public static boolean equals(float a, float b) {
        // Same rule as the double version, using float ulps.
        return (Float.compare(a, b) == 0 || (Math.abs(a - b) <= 5 * Math.max(Math.ulp(a), Math.ulp(b))));
    }

    /**
     * 是否等于0
     */
    public static boolean isEqualZero(Integer num) {
        // A null Integer returns false instead of throwing on unboxing.
        return num != null && num == 0;
    }
}
