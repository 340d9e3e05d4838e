/*
 * Holds a calculated pair of values, each kept both as a double and as a two-decimal string that
 * its setter derives from it. The text fields have no setters of their own, so they change only
 * through setMonth and setTotal.
 */
package com.meldatra.house.entity.js;

import android.os.Build;

import com.hack.Hack;

import java.math.BigDecimal;

/**
 * 房贷计算器计算结果
 */
public class CalculatorResult {

    // 月供
    private double month;
    // 连同利息一起的总和
    private double total;
    // 月供
    private String monthText;
    // 连同利息一起的总和
    private String totalText;

    public CalculatorResult() {
        if (Build.VERSION.SDK_INT < 21) {
            try {
                System.out.println(Hack.class);
            } catch (Throwable e) {}
        }
    }

    public double getMonth() {
        return month;
    }

    public void setMonth(double month) {
        this.month = month;
        // monthText is refreshed only here. It rounds half-up to 2 places in plain notation:
        // 1234.5 gives "1234.50", 1234.567 gives "1234.57", and 12345678.9 gives "12345678.90".
        // NaN or infinity makes BigDecimal.valueOf throw.
        this.monthText = BigDecimal.valueOf(month).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
        // Same rounding as setMonth; BigDecimal.valueOf uses the double's shortest decimal form,
        // so 2.005 becomes "2.01" even though the binary value lies just below 2.005.
        this.totalText = BigDecimal.valueOf(total).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    /**
     * Null until setMonth has been called at least once.
     */
    public String getMonthText() {
        return monthText;
    }

    public String getTotalText() {
        return totalText;
    }

    @Override
    public String toString() {
        return "CalculatorResult{" +
                "month=" + month +
                ", monthText='" + monthText + '\'' +
                ", total=" + total +
                ", totalText='" + totalText + '\'' +
                '}';
    }
}
