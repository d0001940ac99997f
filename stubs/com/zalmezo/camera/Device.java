/*
 * STAND-IN for the USB camera's native driver bridge (a device these machines lack). It simulates
 * one attached camera with an on-board H.264/H.265 encoder: while capturing, readByteData returns
 * one encoded frame per frame period, built from the parameters that were set (format, size,
 * frame rate, bitrate, i-frame period). Only the members that the project calls are here.
 */
package com.zalmezo.camera;

public class Device {
    static final int VENDOR_ID = 0x2E7E;
    static final int PRODUCT_ID = 0x070B;
    private static final int DEVICE_ID = 0;

    private static int sPixFmt = Parameter.PIXFMT_H264;
    private static int sWidth = 1920;
    private static int sHeight = 1080;
    private static int sFrameRate = 30;
    private static int sProfile = 1;
    private static int sRateControlMode = 2;
    private static int sBitrate = 1920000;
    private static int sIFramePeriod = 300;

    private static boolean sOpen = false;
    private static volatile boolean sCapturing = false;
    private static boolean sKeyFrameRequested = false;
    private static long sFrameIndex = 0;
    private static long sLastFrameIndexKey = 0;
    private static long sNextFrameTime = 0;

    /**
     * Fills usbInfo with the camera's vendor and product id and returns its device id.
     */
    public static int native_hasValidCamera(int[] usbInfo) {
        if (usbInfo != null && usbInfo.length >= 2) {
            usbInfo[0] = VENDOR_ID;
            usbInfo[1] = PRODUCT_ID;
        }
        return DEVICE_ID;
    }

    /**
     * The simulated camera has two streams.
     */
    public static int native_hasValidDualStreamCamera(int[] usbInfo) {
        return native_hasValidCamera(usbInfo);
    }

    public static String native_getCameraVersion(int deviceId, int extraDeviceId) {
        return deviceId == DEVICE_ID ? "stand-in " + Integer.toHexString(VENDOR_ID) + ":" + Integer.toHexString(PRODUCT_ID) + " v1.0" : null;
    }

    /**
     * Takes a setting before or after open; returns 0, or -1 for an unknown key or value type.
     */
    public static synchronized int native_setParameter(String key, Object value) {
        if ("size".equals(key) && value instanceof Parameter.PixelSize) {
            sWidth = ((Parameter.PixelSize) value).width;
            sHeight = ((Parameter.PixelSize) value).height;
            return 0;
        }
        if (!(value instanceof Integer)) {
            return -1;
        }
        int intValue = (Integer) value;
        switch (key) {
            case "pixfmt":
                sPixFmt = intValue;
                break;
            case "width":
                sWidth = intValue;
                break;
            case "height":
                sHeight = intValue;
                break;
            case "framerate":
                sFrameRate = intValue;
                break;
            case "profile":
                sProfile = intValue;
                break;
            case "rate control mode":
                sRateControlMode = intValue;
                break;
            case "bitrate":
                sBitrate = intValue;
                break;
            case "i-frame peroid":
                sIFramePeriod = intValue;
                break;
            default:
                return -1;
        }
        return 0;
    }

    /**
     * Changes a setting while running; the next frame follows it.
     */
    public static int native_updateParameter(String key, Object value) {
        return native_setParameter(key, value);
    }

    public static synchronized int native_open(String deviceName) {
        if (deviceName == null || deviceName.isEmpty()) {
            return -1;
        }
        sOpen = true;
        return 0;
    }

    public static synchronized int native_startCapture() {
        if (!sOpen) {
            return -1;
        }
        sCapturing = true;
        sFrameIndex = 0;
        sLastFrameIndexKey = 0;
        sKeyFrameRequested = true;
        sNextFrameTime = System.currentTimeMillis();
        return 0;
    }

    public static synchronized int native_stopCapture() {
        sCapturing = false;
        return 0;
    }

    public static synchronized int native_close() {
        sCapturing = false;
        sOpen = false;
        return 0;
    }

    /**
     * 0 makes the next frame a key frame.
     */
    public static synchronized int native_sendCommand(int command) {
        if (!sOpen) {
            return -1;
        }
        if (command == 0) {
            sKeyFrameRequested = true;
        }
        return 0;
    }

    /**
     * Waits for the next frame time and returns one encoded frame; null when not capturing.
     */
    public static byte[] native_readByteData() {
        long wait;
        synchronized (Device.class) {
            if (!sCapturing) {
                return null;
            }
            wait = sNextFrameTime - System.currentTimeMillis();
        }
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                return null;
            }
        }
        synchronized (Device.class) {
            if (!sCapturing) {
                return null;
            }
            int frameRate = Math.max(1, sFrameRate);
            sNextFrameTime += 1000 / frameRate;
            long periodFrames = (long) sIFramePeriod * frameRate;
            boolean key = sKeyFrameRequested
                    || (periodFrames > 0 && sFrameIndex - sLastFrameIndexKey >= periodFrames);
            if (key) {
                sKeyFrameRequested = false;
                sLastFrameIndexKey = sFrameIndex;
            }
            sFrameIndex++;
            return buildFrame(key, Math.max(16, sBitrate / 8 / frameRate));
        }
    }

    /**
     * Start-code separated NAL units of the set format: parameter sets and an IDR slice for a key
     * frame, one non-IDR slice otherwise. The slice is padded to size bytes with non-zero filler,
     * so no start code appears inside it.
     */
    private static byte[] buildFrame(boolean key, int size) {
        boolean h264 = sPixFmt != Parameter.PIXFMT_H265;
        byte[][] headers;
        if (h264) {
            headers = key ? new byte[][]{{0x67, 0x64, 0x00, 0x28}, {0x68, (byte) 0xee, 0x3c, (byte) 0x80}, {0x65}}
                    : new byte[][]{{0x41}};
        } else {
            headers = key ? new byte[][]{{0x40, 0x01, 0x0c}, {0x42, 0x01, 0x01}, {0x44, 0x01, (byte) 0xc1}, {0x26, 0x01}}
                    : new byte[][]{{0x02, 0x01}};
        }
        int headerBytes = 0;
        for (byte[] header : headers) {
            headerBytes += 4 + header.length;
        }
        byte[] frame = new byte[Math.max(size, headerBytes + 1)];
        int position = 0;
        for (byte[] header : headers) {
            frame[position + 3] = 1;
            System.arraycopy(header, 0, frame, position + 4, header.length);
            position += 4 + header.length;
        }
        for (int i = position; i < frame.length; i++) {
            frame[i] = (byte) (1 + (sFrameIndex + i) % 255);
        }
        return frame;
    }
}
