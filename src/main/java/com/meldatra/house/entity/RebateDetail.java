/*
 * Holds a loan's name and id, lines of text, two amounts, a period number, a pay time and a
 * picture URL as a plain bean, plus two static nested classes for a named list of selectable
 * values. Property wraps each value string in a PropertyValue and tracks the chosen one through
 * selectIndex, and PropertyValue carries the string and an enable flag. The outer class does not
 * refer to the nested ones.
 */
package com.meldatra.house.entity;

import android.os.Build;

import com.hack.Hack;

import java.util.ArrayList;
import java.util.List;

public class RebateDetail {
    // 标的名称
    private String borrowName;

    // 标的id
    private String loanId;

    // 描述文案信息
    private List<String> text = new ArrayList<>();

    /**
     * These boxed fields, like periodNo, start as null, so a caller unboxing getAmount,
     * getAmountFixed or getPeriodNo gets a NullPointerException until a value is set.
     */
    private Long amountFixed, amount;

    private Integer periodNo;

    private String actualPayTime;

    private String picUrl;

    public RebateDetail() {
        if (Build.VERSION.SDK_INT < 21) {
            try {
                System.out.println(Hack.class);
            } catch (Throwable e) {
            }
        }
    }

    public String getBorrowName() {
        return borrowName;
    }

    public void setBorrowName(String borrowName) {
        this.borrowName = borrowName;
    }

    public String getLoanId() {
        return loanId;
    }

    public void setLoanId(String loanId) {
        this.loanId = loanId;
    }

    /**
     * Returns the held list itself, so the caller's edits change this object's text lines.
     */
    public List<String> getText() {
        return text;
    }

    public void setText(List<String> text) {
        this.text = text;
    }

    public Long getAmountFixed() {
        return amountFixed;
    }

    public void setAmountFixed(Long amountFixed) {
        this.amountFixed = amountFixed;
    }

    public Long getAmount() {
        return amount;
    }

    public void setAmount(Long amount) {
        this.amount = amount;
    }

    public Integer getPeriodNo() {
        return periodNo;
    }

    public void setPeriodNo(Integer periodNo) {
        this.periodNo = periodNo;
    }

    public String getActualPayTime() {
        return actualPayTime;
    }

    public void setActualPayTime(String actualPayTime) {
        this.actualPayTime = actualPayTime;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    @Override
    public String toString() {
        return "RebateDetail{" +
                "borrowName='" + borrowName + '\'' +
                ", loanId='" + loanId + '\'' +
                ", text=" + text +
                ", amountFixed=" + amountFixed +
                ", amount=" + amount +
                ", periodNo=" + periodNo +
                ", actualPayTime='" + actualPayTime + '\'' +
                ", picUrl='" + picUrl + '\'' +
                '}';
    }

    public static class Property {
        private String name;
        private List<PropertyValue> valueList;
        /**
         * Starts at -1, which matches no list index, until setSelectIndex is called; the setter
         * does not check the index against the size of valueList.
         */
        private int selectIndex = -1;

        /**
         * Leaves valueList null, so getValueList returns null until setValueList is called.
         */
        public Property() {
            if (Build.VERSION.SDK_INT < 21) {
                try {
                    System.out.println(Hack.class);
                } catch (Throwable e) {
                }
            }
        }

        /**
         * Wraps each string in a new PropertyValue in the same order, each enabled by default; an
         * empty list gives an empty valueList and a null list throws NullPointerException in the
         * loop. This constructor skips the API-level check, and selectIndex still starts at -1.
         */
        public Property(String name, List<String> valueList) {
            this.name = name;
            this.valueList = new ArrayList<>();
            for (String value : valueList) {
                this.valueList.add(new PropertyValue(value));
            }
        }

        public int getSelectIndex() {
            return selectIndex;
        }

        public void setSelectIndex(int selectIndex) {
            this.selectIndex = selectIndex;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<PropertyValue> getValueList() {
            return valueList;
        }

        public void setValueList(List<PropertyValue> valueList) {
            this.valueList = valueList;
        }

        /**
         * Leaves selectIndex out of the printed text.
         */
        @Override
        public String toString() {
            return "Property{" +
                    "name='" + name + '\'' +
                    ", valueList=" + valueList +
                    '}';
        }
    }

    public static class PropertyValue {
        private String value;
        /**
         * Set at the field, so both constructors start with enable true.
         */
        private boolean enable = true;

        public PropertyValue() {
            if (Build.VERSION.SDK_INT < 21) {
                try {
                    System.out.println(Hack.class);
                } catch (Throwable e) {
                }
            }
        }

        /**
         * Skips the API-level print done by the no-argument constructor.
         */
        public PropertyValue(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public boolean isEnable() {
            return enable;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }

        @Override
        public String toString() {
            return "PropertyValue{" +
                    "value='" + value + '\'' +
                    ", enable=" + enable +
                    '}';
        }
    }
}
