package com.meldatra.house.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Checks an 18-digit resident ID number: its form, date of birth and check digit.
 */
public final class ID5Helper {

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CODES = "10X98765432";

    private ID5Helper() {
    }

    /**
     * @return "" when the number is valid, otherwise the reason
     * @throws ParseException when the date of birth is not a date
     */
    public static String validate(String idNo) throws ParseException {
        if (idNo == null || idNo.length() != 18) {
            return "身份证号码长度应该为18位";
        }
        String upper = idNo.toUpperCase(Locale.US);
        if (!upper.matches("\\d{17}[\\dX]")) {
            return "身份证号码除最后一位外都应为数字，最后一位为数字或X";
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
        sdf.setLenient(false);
        Date birthday = sdf.parse(upper.substring(6, 14));
        if (birthday.after(new Date()) || birthday.before(sdf.parse("19000101"))) {
            return "身份证生日不在有效范围";
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (upper.charAt(i) - '0') * WEIGHTS[i];
        }
        if (upper.charAt(17) != CHECK_CODES.charAt(sum % 11)) {
            return "身份证无效，不是合法的身份证号码";
        }
        return "";
    }
}
