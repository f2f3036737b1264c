/*
 * Converts Gregorian dates to Persian calendar dates arithmetically and maps a month number onto a
 * fixed array of twelve names.
 */
package com.example.asus.samplelogin.util;

public class PersianCalendar {

    public static String getMonthName(int month) {
        String[] months = new String[]{
                "\u0641\u0631\u0648\u0631\u062f\u06cc\u0646", "\u0627\u0631\u062f\u06cc\u0628\u0647\u0634\u062a",
                "\u062e\u0631\u062f\u0627\u062f", "\u062a\u06cc\u0631", "\u0645\u0631\u062f\u0627\u062f",
                "\u0634\u0647\u0631\u06cc\u0648\u0631",
                "\u0645\u0647\u0631", "\u0622\u0628\u0627\u0646", "\u0622\u0630\u0631", "\u062f\u06cc",
                "\u0628\u0647\u0645\u0646", "\u0627\u0633\u0641\u0646\u062f"
        };
        // Valid for 1 to 12; any other month throws ArrayIndexOutOfBoundsException.
        return months[month - 1];
    }

    /**
     * Returns {year, month, day}; e.g. 2000-03-20: year becomes 400, syear 979, days 146097;
     * twelve 33-year cycles of 12053 days add 396, one 4-year block of 1461 adds 4, leaving day 0,
     * so {1379, 1, 1}.
     */
    public static int[] gregorianToPersian(int year, int month, int day) {
        int syear = 0;
        int[] g_d_m = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        if (year > 1600) {
            year -= 1600;
            syear = 979;
        } else {
            year -= 621;
        }
        int gy2;
        if (month > 2) {
            gy2 = year + 1;
        } else {
            gy2 = year;
        }
        int days = 365 * year + ((gy2 + 3) / 4) - ((gy2 + 99) / 100)
                + ((gy2 + 399) / 400) - 80 + day + g_d_m[month - 1];
        syear += 33 * (days / 12053);
        days %= 12053;
        syear += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            syear += ((days - 1) / 365);
            days = (days - 1) % 365;
        }
        int pmonth;
        // The first six months have 31 days (6 × 31 = 186), the rest 30.
        if (days < 186) {
            pmonth = 1 + (days / 31);
        } else {
            pmonth = 7 + ((days - 186) / 30);
        }
        int pday = 1 + ((days < 186) ? (days % 31) : ((days - 186) % 30));

        return new int[]{syear, pmonth, pday};
    }
}
