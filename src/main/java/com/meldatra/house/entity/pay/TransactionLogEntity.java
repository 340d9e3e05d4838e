package com.meldatra.house.entity.pay;

import java.util.List;

/**
 * 交易流水: one page of transactions. total is the number of transactions on the server; 0 means
 * there are none.
 */
public class TransactionLogEntity {
    private int total;
    private List<TransactionEntity> list;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<TransactionEntity> getList() {
        return list;
    }

    public void setList(List<TransactionEntity> list) {
        this.list = list;
    }

    /**
     * 一条交易记录. amount is in cents; symbol ("+" or "-") is shown in front of it.
     */
    public static class TransactionEntity {
        private String businessType;//业务类型
        private String time;//交易时间
        private String symbol;//收支符号
        private long amount;//金额(分)

        public String getBusinessType() {
            return businessType;
        }

        public void setBusinessType(String businessType) {
            this.businessType = businessType;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getSymbol() {
            return symbol;
        }

        public void setSymbol(String symbol) {
            this.symbol = symbol;
        }

        public long getAmount() {
            return amount;
        }

        public void setAmount(long amount) {
            this.amount = amount;
        }
    }
}
