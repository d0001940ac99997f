package com.zalmezo.base.util;

public class CalculateUtil {
    /**
     * The byte read as unsigned, 0 to 255.
     */
    public static int byteToInt(byte b) {
        return b & 0xff;
    }
}
