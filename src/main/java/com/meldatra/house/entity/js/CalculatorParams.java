/*
 * Holds the six inputs of a calculation request as strings. They are set through setters after the
 * no-arg constructor and read back through getters, and toString prints them all in quotes.
 */
package com.meldatra.house.entity.js;

import android.os.Build;

import com.hack.Hack;

/**
 * 房贷计算器JavaScript回调参数
 */
public class CalculatorParams extends JsObject {

    /**
     * Every input stays a String here, so values such as amount and monthRate are parsed and
     * validated wherever they are used; each is null until set.
     */
    private String product;
    private String period;
    private String repayMode;
    private String mortgageMode;
    private String amount;
    private String monthRate;

    public CalculatorParams() {
        // Below API 21 this references and prints Hack.class, ignoring any Throwable.
        if (Build.VERSION.SDK_INT < 21) {
            try {
                System.out.println(Hack.class);
            } catch (Throwable e) {}
        }
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getRepayMode() {
        return repayMode;
    }

    public void setRepayMode(String repayMode) {
        this.repayMode = repayMode;
    }

    public String getMortgageMode() {
        return mortgageMode;
    }

    public void setMortgageMode(String mortgageMode) {
        this.mortgageMode = mortgageMode;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getMonthRate() {
        return monthRate;
    }

    public void setMonthRate(String monthRate) {
        this.monthRate = monthRate;
    }

    @Override
    public String toString() {
        // A field that was never set prints as 'null' inside the quotes.
        return "CalculatorParams{" +
                "product='" + product + '\'' +
                ", period='" + period + '\'' +
                ", repayMode='" + repayMode + '\'' +
                ", mortgageMode='" + mortgageMode + '\'' +
                ", amount='" + amount + '\'' +
                ", monthRate='" + monthRate + '\'' +
                '}';
    }
}
