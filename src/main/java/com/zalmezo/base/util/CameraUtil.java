package com.zalmezo.base.util;

import android.hardware.Camera;

public class CameraUtil {
    private static final String TAG = "CameraUtil";

    /**
     * Returns null when the camera can't be opened, for example when it is in use or absent.
     */
    public static Camera openCamera(int cameraId) {
        try {
            return Camera.open(cameraId);
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "open camera ", cameraId, " fail: ", e);
            return null;
        }
    }
}
