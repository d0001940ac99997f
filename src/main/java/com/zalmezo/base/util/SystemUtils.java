package com.zalmezo.base.util;

import android.os.Build;

public class SystemUtils {
    /**
     * The board family by Build.MODEL, for the codec settings that differ between them: 0 for the
     * MTK board "nb6797_6c_m", 1 for rk3328 models, 2 for rk3399 models and -1 for any other.
     */
    public static int getDeviceType() {
        if (Build.MODEL.equals("nb6797_6c_m")) {
            return 0;
        } else if (Build.MODEL.contains("rk3328")) {
            return 1;
        } else if (Build.MODEL.contains("rk3399")) {
            return 2;
        }
        return -1;
    }
}
