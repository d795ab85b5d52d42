package com.hoho.android.usbserial.driver;

public final class a_2 {
    private a_2() {}

    /** first followed by second. */
    public static String b(String first, String second) {
        return first + second;
    }
}
