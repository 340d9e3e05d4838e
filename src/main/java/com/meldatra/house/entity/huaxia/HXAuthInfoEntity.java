/*
 * Extends IntentEntity with an authorization record: whether authorization is granted, an amount
 * kept as text, two long time values, whether it may be shut down, and a list of allowed amounts
 * as key/value pairs. Fields are filled through setters after the no-arg constructor, and
 * AllowedAmtEntity is the element type of that list.
 */
package com.meldatra.house.entity.huaxia;

import android.os.Build;

import com.hack.Hack;
import com.meldatra.house.entity.app.IntentEntity;

import java.util.List;

public class HXAuthInfoEntity extends IntentEntity {

    private boolean isAuthorized;
    private String payFeeAndRepayAuthAmt;
    private long payFeeAndRepayAuthEndDate;
    private boolean canShutDownAuthorization;
    private long authorizeDeadline;
    /**
     * Null until setAllowedAmt runs; the setter keeps the caller's list itself, so later changes
     * to that list show through getAllowedAmt.
     */
    private List<AllowedAmtEntity> allowedAmt;

    public HXAuthInfoEntity() {
        // Same guarded Hack.class reference as in IntentEntity; any Throwable is ignored.
        if (Build.VERSION.SDK_INT < 21) {
            try {
                System.out.println(Hack.class);
            } catch (Throwable e) {}
        }
    }

    public boolean isAuthorized() {
        return isAuthorized;
    }

    public void setAuthorized(boolean authorized) {
        isAuthorized = authorized;
    }

    public String getPayFeeAndRepayAuthAmt() {
        return payFeeAndRepayAuthAmt;
    }

    public void setPayFeeAndRepayAuthAmt(String payFeeAndRepayAuthAmt) {
        this.payFeeAndRepayAuthAmt = payFeeAndRepayAuthAmt;
    }

    /**
     * Only stored and returned; this class applies no unit or time zone to it.
     */
    public long getPayFeeAndRepayAuthEndDate() {
        return payFeeAndRepayAuthEndDate;
    }

    public void setPayFeeAndRepayAuthEndDate(long payFeeAndRepayAuthEndDate) {
        this.payFeeAndRepayAuthEndDate = payFeeAndRepayAuthEndDate;
    }

    public boolean isCanShutDownAuthorization() {
        return canShutDownAuthorization;
    }

    public void setCanShutDownAuthorization(boolean canShutDownAuthorization) {
        this.canShutDownAuthorization = canShutDownAuthorization;
    }

    public long getAuthorizeDeadline() {
        return authorizeDeadline;
    }

    public void setAuthorizeDeadline(long authorizeDeadline) {
        this.authorizeDeadline = authorizeDeadline;
    }

    public List<AllowedAmtEntity> getAllowedAmt() {
        return allowedAmt;
    }

    public void setAllowedAmt(List<AllowedAmtEntity> allowedAmt) {
        this.allowedAmt = allowedAmt;
    }

    @Override
    public String toString() {
        // Prints only the fields declared here, not the inherited IntentEntity ones, and prints
        // the amount string without quotes.
        return "HXAuthInfoEntity{" +
                "isAuthorized=" + isAuthorized +
                ", payFeeAndRepayAuthAmt=" + payFeeAndRepayAuthAmt +
                ", payFeeAndRepayAuthEndDate=" + payFeeAndRepayAuthEndDate +
                ", canShutDownAuthorization=" + canShutDownAuthorization +
                ", authorizeDeadline=" + authorizeDeadline +
                ", allowedAmt=" + allowedAmt +
                '}';
    }

    /**
     * Static nested class, so it holds no reference to an enclosing HXAuthInfoEntity and can be
     * built on its own.
     */
    public static class AllowedAmtEntity {

        private String key;
        private String value;

        public AllowedAmtEntity() {
            // Same guarded Hack.class reference; a failure to load it is swallowed.
            if (Build.VERSION.SDK_INT < 21) {
                try {
                    System.out.println(Hack.class);
                } catch (Throwable e) {}
            }
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return "AllowedAmtEntity{" +
                    "key='" + key + '\'' +
                    ", value='" + value + '\'' +
                    '}';
        }
    }
}
